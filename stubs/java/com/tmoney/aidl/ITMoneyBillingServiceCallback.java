/*
 * Stand-in for the T-money app's callback interface, which can't be had: hand-written Binder code
 * with the members the payment module implements, for calls within this process.
 */
package com.tmoney.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITMoneyBillingServiceCallback extends IInterface {

	void onBalance(int status, Bundle data) throws RemoteException;

	void onBillingState(int state, int msgId, int status, int errorCode, String message, Bundle data) throws RemoteException;

	void init() throws RemoteException;

	abstract class Stub extends Binder implements ITMoneyBillingServiceCallback {
		private static final String DESCRIPTOR = "com.tmoney.aidl.ITMoneyBillingServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
