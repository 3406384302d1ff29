/*
 * Checks under Robolectric that starting MainActivity after a user id is set registers the device.
 * The registration id is stored by LiveOpsCommonDAO, handed to the registration listener, and
 * saved by the stub backend for that user, and the updateRegistration request carries the current
 * session id. A later initialize must keep the stored id and send no second request.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.stub.LiveOpsBackend;
import com.jalnovia.infinity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherRegistersTheDeviceWithTheUsersSessionAndLaterStartsReuseTheId() throws Exception {
		LiveOpsBackend backend = LiveOpsBackend.start();
		backend.reset();
		// A one-element array lets the listener lambda keep the id it is given, since a lambda
		// can't assign a captured local.
		final String[] told = {null};
		LiveOpsPushService.setRegistrationIdEventListener(id -> told[0] = id);
		IgawCommon.setUserId(app, "hero-2");
		// The login must finish first, because the registration request checked below has to carry
		// this user's session id.
		await("login", () -> LiveOpsUser.getLiveOpsUser() != null);

		Robolectric.buildActivity(MainActivity.class).setup();

		LiveOpsCommonDAO dao = LiveOpsCommonDAO.getInstance();
		await("registration", () -> dao.getRegisteredOnServer(app));
		String regId = dao.getGCMRegistrationId(app);
		assertEquals(regId, told[0]);
		assertEquals(regId, backend.user("infinity", "hero-2").getString("registrationId"));
		assertEquals(LiveOpsUser.getSessionId(), backend.requests("/v1/users/updateRegistration").get(0).json().getString("sessionId"));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, dao.getAppVersion(app));
		// The stored expiration must lie more than six days ahead. 6L * 24 * 3600 * 1000 is
		// 518,400,000 ms, and the 6L keeps the product in long arithmetic.
		assertTrue(dao.getExpirationTime(app) > System.currentTimeMillis() + 6L * 24 * 3600 * 1000);

		LiveOpsPushService.initialize(app);
		// The pause gives a second registration, if one were sent, time to reach the backend
		// before the count of one is checked.
		Thread.sleep(1000);
		assertEquals(regId, dao.getGCMRegistrationId(app));
		assertEquals(1, backend.requests("/v1/users/updateRegistration").size());
	}
}
