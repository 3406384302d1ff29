/*
 * Stand-in for the T-money app's in-app billing service (com.tmoney.inapp/.BillingService), which
 * can't be had. It answers every request unpaid through the registered callbacks: a balance
 * request with a balance of 0, a billing request with a refused state. Each answer carries the
 * request's own fields back.
 */
package com.tmoney.inapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.tmoney.aidl.ITMoneyBillingService;
import com.tmoney.aidl.ITMoneyBillingServiceCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingService extends Service {
	public static final int STATUS_OK = 0;
	public static final int STATE_REFUSED = 2;
	public static final int ERROR_NO_BALANCE = 1;

	private final List<ITMoneyBillingServiceCallback> callbacks = new CopyOnWriteArrayList<>();

	private final ITMoneyBillingService.Stub binder = new ITMoneyBillingService.Stub() {
		@Override
		public void registerCallback(ITMoneyBillingServiceCallback callback) throws RemoteException {
			callbacks.add(callback);
			callback.init();
		}

		@Override
		public void unregisterCallback(ITMoneyBillingServiceCallback callback) {
			callbacks.remove(callback);
		}

		@Override
		public void sendBalanceRequest(Bundle data) throws RemoteException {
			Bundle answer = new Bundle(data);
			answer.putLong("balance", 0);
			for (ITMoneyBillingServiceCallback callback : callbacks) {
				callback.onBalance(STATUS_OK, answer);
			}
		}

		@Override
		public void sendBillingRequest(Bundle data) throws RemoteException {
			for (ITMoneyBillingServiceCallback callback : callbacks) {
				callback.onBillingState(STATE_REFUSED, 0, STATUS_OK, ERROR_NO_BALANCE, "unpaid", new Bundle(data));
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
