/*
 * The host's part of a start: runs the app in Robolectric from the launcher its manifest names,
 * with the stand-in servers on this machine, and prints what happened. README: "Start".
 */
package com.jalnovia.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.stub.LiveOpsBackend;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.skplanet.stub.PaymentHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LiveOpsBackend backend = LiveOpsBackend.start();
		System.out.println("[start] LiveOps backend stand-in at " + backend.url("/"));
		PaymentHost.install(app);
		PaymentHost.startServers();
		System.out.println("[start] installed the payment part; billing stand-in at " + PaymentHost.billing.url());

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
		System.out.println("[start] launched " + launcher.getName() + ", resumed: " + !controller.get().isFinishing());

		long deadline = System.currentTimeMillis() + 10000;
		while (backend.requests("/v1/users/updateRegistration").isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();
		System.out.println("[start] LiveOps session index " + dao.getSessionIndex(app) + ", GCM registration id " + dao.getGCMRegistrationId(app));
		for (LiveOpsBackend.Request r : backend.requests("/v1/users/updateRegistration"))
			System.out.println("[start] backend got " + r.path + " " + r.body);
		System.out.println("[start] registered on the LiveOps server: " + dao.getRegisteredOnServer(app) + " (it needs a logged-in user's session)");
		System.out.println("[start] payment module initialized: " + (PayplanetContext.getInstance() != null) + ", sandbox mode: " + PayplanetContext.getInstance().getSandboxMode());

		controller.pause().stop().destroy();
		System.out.println("[start] closed the launcher; session end recorded at " + dao.getBackgroundTime(app));
		backend.stop();
		PaymentHost.stopServers();
	}
}
