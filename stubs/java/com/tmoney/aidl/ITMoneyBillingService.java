/*
 * Stand-in for the T-money app's billing service interface, which can't be had: hand-written
 * Binder code with the members the payment module calls. The stand-in service lives in the same
 * process, so asInterface hands back the local object.
 */
package com.tmoney.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITMoneyBillingService extends IInterface {

	void registerCallback(ITMoneyBillingServiceCallback callback) throws RemoteException;

	void unregisterCallback(ITMoneyBillingServiceCallback callback) throws RemoteException;

	void sendBalanceRequest(Bundle data) throws RemoteException;

	void sendBillingRequest(Bundle data) throws RemoteException;

	abstract class Stub extends Binder implements ITMoneyBillingService {
		private static final String DESCRIPTOR = "com.tmoney.aidl.ITMoneyBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ITMoneyBillingService asInterface(IBinder binder) {
			return binder == null ? null : (ITMoneyBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
