/*
 * Checks the reporting of received pushes. A GCM message delivered while MainActivity is paused is
 * queued in the tracking SharedPreferences under its ck value. The next resume posts it to the
 * backend's tracking endpoint and removes it from the queue. If the backend fails, the entry stays
 * with retry_time raised to 1, and later resumes during that pass send nothing more. setUp resets
 * the backend and the static push-service state that would otherwise carry over between tests.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static com.igaworks.liveops.LiveOpsTestSupport.deliverGcmMessage;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.stub.LiveOpsBackend;
import com.jalnovia.infinity.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTrackingTest {
	private static final String TRACKING = "/v1/Message/PushTrackingComplete";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests read the tracking queue straight from its preferences file; an entry is keyed by
	 * the message's ck value and holds JSON.
	 */
	private final SharedPreferences queue = app.getSharedPreferences(LiveOpsPushTrackingDAO.LIVEOPS_PUSH_TRACKING_SP, 0);
	private LiveOpsBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = LiveOpsBackend.start();
		backend.reset();
		// each test has a new app: the push service drops the queue of the one before
		((PushServiceImpl) LiveOpsPushService.framework()).trackingQueue = null;
		// The flag is static, so a value left set by an earlier test would otherwise still be in
		// force here.
		LiveOpsPushTrackingDAO.onSendTracking = false;
	}

	@Test
	public void receivedPushIsReportedOnResumeAndLeavesTheQueue() throws Exception {
		// Pausing right after setup means the message is only queued; the report must come from
		// the resume step.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		deliverGcmMessage(app, "ck", "701", "sub_ck", "2", "msg", "tracked");
		await("queued", () -> queue.contains("701"));

		main.resume();

		await("report", () -> backend.requests(TRACKING).size() == 1);
		// The report names the app key as ak and carries the message as a JSON string in json,
		// which is parsed again to check ck and sub_ck.
		JSONObject report = backend.requests(TRACKING).get(0).json();
		assertEquals("infinity", report.getString("ak"));
		JSONObject inner = new JSONObject(report.getString("json"));
		assertEquals("701", inner.getString("ck"));
		assertEquals("2", inner.getString("sub_ck"));
		await("dequeued", () -> !queue.contains("701"));
	}

	@Test
	public void failedReportStaysQueuedForARetry() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
		backend.setFailing(TRACKING, true);
		deliverGcmMessage(app, "ck", "702", "sub_ck", "2", "msg", "tracked");
		await("queued", () -> queue.contains("702"));

		main.resume();

		// While the entry is missing, the "{}" default makes optInt return 0, so the wait
		// continues until the failed pass has counted its retry.
		await("retry counted", () -> new JSONObject(queue.getString("702", "{}")).optInt("retry_time") == 1);

		// while that pass still holds the queue, later resumes send nothing again
		main.pause().resume();
		Thread.sleep(500);
		main.pause().resume();
		// The sleeps give any extra report time to reach the backend before asserting that only
		// the first one arrived.
		Thread.sleep(1500);
		assertEquals(1, backend.requests(TRACKING).size());
	}
}
