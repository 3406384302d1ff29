/*
 * Drives the LiveOps user layer under Robolectric against a local stub backend. The tests cover
 * four things: login started through the common user id, saving only the target data that changed,
 * turning a referral response into a conversion, and parking a failed conversion until the next
 * resume. A further test checks that a refused login is reported and that a value the server holds
 * as another type is still overwritten. Every test starts from a reset backend and cleared static
 * user fields. Asynchronous network work is waited on with polling await calls rather than fixed
 * sleeps.
 */
package com.igaworks.liveops.core;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.igaworks.IgawCommon;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.stub.LiveOpsBackend;
import com.jalnovia.infinity.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveOpsUserTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private LiveOpsBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = LiveOpsBackend.start();
		backend.reset();
		// LiveOpsUser keeps its logged-in user in static fields, which outlive a single test, so
		// both are nulled to keep one test's login from carrying into the next.
		LiveOpsUser.staticUser = null;
		LiveOpsUser.reflectLiveopsUserOnServer = null;
	}

	@Test
	public void userIdFromCommonLayerLogsInAndOnlyChangedTargetDataIsSaved() throws Exception {
		IgawCommon.setUserId(app, "hero-1");

		// The wait ends only when a user exists and exactly one save request arrived, so a second
		// login-time save would leave the count at 2 and fail.
		await("login and device targeting save", () -> LiveOpsUser.getLiveOpsUser() != null && backend.requests("/v1/users/save").size() == 1);
		JSONObject onServer = backend.user("infinity", "hero-1");
		assertEquals(onServer.getString("sessionId"), LiveOpsUser.getSessionId());
		assertEquals("android", onServer.getString("gp7"));
		assertTrue(onServer.getString("ap10").startsWith("a_"));

		LiveOpsUser.setTargetData2SP(app, "level", 7);
		// gp7 is set to the value the server already holds, so only level differs from the server
		// copy.
		LiveOpsUser.setTargetData2SP(app, "gp7", "android");
		// The save call sits inside the poll, so it is repeated until a second save request
		// reaches the backend.
		await("second save", () -> {
			LiveOpsUser.saveTargetData(app);
			return backend.requests("/v1/users/save").size() == 2;
		});
		JSONObject attrs = backend.requests("/v1/users/save").get(1).json().getJSONObject("attrs");
		// A single attribute in the second request shows that the unchanged gp7 was left out and
		// only level was sent.
		assertEquals(1, attrs.length());
		assertEquals(7, attrs.getInt("level"));
		assertEquals(7, backend.user("infinity", "hero-1").getInt("level"));
	}

	@Test
	public void referralResponseFromCommonLayerUpdatesTheConversion() throws Exception {
		// subreferralKey arrives as the string "3" but is expected back as the number 3 in sub_ck.
		IgawCommon.onReferralResponse(app, "{\"Result\":true,\"Data\":{\"referralKey\":12,\"subreferralKey\":\"3\"}}");

		await("conversion", () -> backend.conversions().size() == 1);
		JSONObject conversion = backend.conversions().get(0);
		assertEquals(12, conversion.getLong("ck"));
		assertEquals(3, conversion.getLong("sub_ck"));
		assertEquals("infinity", conversion.getString("appKey"));
	}

	@Test
	public void failedConversionIsParkedAndSentOnTheNextResume() throws Exception {
		// The activity is set up and then paused, so the later resume() is a real lifecycle step
		// that can resend parked work.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		backend.setFailing("/v1/users/updateConversion", true);
		LiveOpsUser.updateConversion(app, 21, 4);
		// With the endpoint failing, the conversion with ck 21 ends up in the restore store
		// instead of on the server.
		await("parked conversion", () -> RestoreUpdateConversionDAO.getInstance().getCK(app) == 21);
		assertTrue(backend.conversions().isEmpty());

		backend.setFailing("/v1/users/updateConversion", false);
		// Resuming the activity is the only trigger here for resending the parked conversion.
		main.resume();

		await("resent conversion", () -> backend.conversions().size() == 1);
		assertEquals(21, backend.conversions().get(0).getLong("ck"));
		await("cleared backup", () -> !RestoreUpdateConversionDAO.getInstance().needRestore(app));
	}

	@Test
	public void refusedLoginIsReportedAndAValueTheServerHoldsAsAnotherTypeIsStillSaved() throws Exception {
		// The login callback may run off the test thread, so a thread-safe list collects the
		// results.
		List<Boolean> results = new CopyOnWriteArrayList<Boolean>();
		// An empty user id is refused, and the callback reports false.
		LiveOpsUser.login(app, "", results::add);
		await("refused login", () -> results.equals(Arrays.asList(false)));

		LiveOpsUser.login(app, "hero-2", results::add);
		await("login", () -> results.size() == 2);
		// The stored level is replaced by a string on the server, and the next login picks up that
		// server copy.
		backend.user("infinity", "hero-2").put("level", "high");
		LiveOpsUser.login(app, "hero-2", results::add);
		await("second login", () -> results.size() == 3);

		LiveOpsUser.setTargetData2SP(app, "level", 7);
		await("level saved", () -> {
			LiveOpsUser.saveTargetData(app);
			// Integer.valueOf(7).equals passes only for an integer 7, so a stored string "7" or
			// "high" keeps the poll going.
			return Integer.valueOf(7).equals(backend.user("infinity", "hero-2").get("level"));
		});
	}
}
