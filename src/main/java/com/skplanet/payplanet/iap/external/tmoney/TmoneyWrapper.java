/*
 * Binds to an external T-money in-app billing service, registers a callback that forwards its
 * results into a web view, and passes balance and payment requests through as Bundles. Call order:
 * construct, then bindInteract, then the send methods, then unbindInteract. The available flag
 * means a bind was accepted, not that the connection has arrived. billingService is assigned only
 * in onServiceConnected and cleared on disconnect.
 */
package com.skplanet.payplanet.iap.external.tmoney;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.skplanet.payplanet.dodo.webview.intr.WebCommandListener;
import com.tmoney.aidl.ITMoneyBillingService;

/**
 * Tmoney Wrapper class
 *
 * 티머니 연동 래핑 클래스
 */
public final class TmoneyWrapper
{
    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private ITMoneyBillingService billingService;
    private ServiceConnection connection;
    private TmoneyBillingCallback callback;

    private Activity activity;

    private final String scheme = "intmoneybilling://";
    private final String version = "1";

    /**
     * Set once bindService returns without throwing, and reset by unbindInteract.
     */
    private boolean available = false;

    public TmoneyWrapper(Activity act, WebCommandListener webBridge)
    {
        activity = act;

        callback = new TmoneyBillingCallback(webBridge);

        connection = new ServiceConnection()
        {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service)
            {
                billingService = ITMoneyBillingService.Stub.asInterface(service);

                // A failed registration is ignored, so the binding stays up but no callbacks will
                // arrive.
                try {
                    billingService.registerCallback(callback);
                } catch (RemoteException e) {
                    
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                billingService = null;
            }

        };
    }

    public final boolean isTmoneyServiceAvailable()
    {
        return available;
    }

    /**
     * Does nothing unless bound and connected; a RemoteException from the service propagates to
     * the caller.
     */
    public final void sendTmoneyBalanceRequest(Bundle data) throws RemoteException
    {
        if (available && billingService != null) {
            billingService.sendBalanceRequest(data);
        }
    }

    public final void sendTmoneyPaymentRequest(Bundle data) throws RemoteException
    {
        if (available && billingService != null) {
            billingService.sendBillingRequest(data);
        }
    }

    public final void bindInteract()
    {
        Intent serviceIntent = new Intent("com.tmoney.action.TMONEY_INBILLING_SERVICE");
        serviceIntent.setComponent(new ComponentName("com.tmoney.inapp", "com.tmoney.inapp.BillingService"));

        // A null result means no matching service resolves on the device, so the method returns
        // and available stays false.
        ResolveInfo info = activity.getPackageManager().resolveService(serviceIntent, 0);
        if (info == null) {
            return;
        }

        serviceIntent.setData(Uri.parse(scheme
                + activity.getPackageName()
                + "/" + version));
        try
        {
            activity.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException sex) {
            // A SecurityException with the package present shows a Korean toast asking the user to
            // update the T-money app. If the package is absent, it returns silently.
            if (isPackageInstalled("com.tmoney.inapp"))
            {
                Toast.makeText(activity.getBaseContext(), "모바일 티머니로 결제하기 위해 업데이트가 필요합니다. 통합 스토어에서 모바일 티머니 앱을 업데이트 해주시기 바랍니다.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        } catch (Exception ex) {
            return;
        }

        available = true;
    }

    /**
     * True unless the package manager throws NameNotFoundException for the name.
     */
    private boolean isPackageInstalled(String packageName)
    {
        boolean isPackageInstalled = true;

        PackageManager pm = activity.getPackageManager();

        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            isPackageInstalled = false;
        }
        return isPackageInstalled;
    }

    public final void unbindInteract()
    {
        try {
            if (available) {
                // The callback is unregistered before unbinding, when the service is connected,
                // and available is cleared even when nothing was bound.
                if (billingService != null) billingService.unregisterCallback(callback);
                activity.unbindService(connection);
            }

            available = false;

        } catch (Exception exception) {

        }
    }
}
