/*
 * Tests turning push on and off through LiveOpsPushService.enableService. Without a logged-in
 * user, the call answers false and sends nothing. After login, the call answers true and updates
 * pushEnabled on the server copy of the user.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.stub.LiveOpsBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushEnableTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Boolean enable(boolean on) throws Exception {
		// A one-element array lets the callback lambda hand its answer back; null means it has not
		// answered yet.
		final Boolean[] result = {null};
		LiveOpsPushService.enableService(app, on, ok -> result[0] = ok);
		await("enableService answer", () -> result[0] != null);
		return result[0];
	}

	@Test
	public void enablingAnswersFalseWithoutUserAndReachesTheServerForALoggedInUser() throws Exception {
		LiveOpsBackend backend = LiveOpsBackend.start();
		backend.reset();
		// No user is logged in yet, so the answer is false and no request is made.
		assertEquals(false, enable(true));
		assertEquals(0, backend.requests("/v1/users/enablePushService").size());

		IgawCommon.setUserId(app, "hero-3");
		await("login", () -> LiveOpsUser.getLiveOpsUser() != null);
		// After login, turning push off answers true and stores pushEnabled false for that user.
		assertEquals(true, enable(false));
		assertFalse(backend.user("infinity", "hero-3").getBoolean("pushEnabled"));
		assertEquals(true, enable(true));
		assertEquals(true, backend.user("infinity", "hero-3").getBoolean("pushEnabled"));
	}
}
