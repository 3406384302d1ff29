/*
 * Tests how incoming push messages become notifications. Each message is delivered as key-value
 * pairs, and its ck value doubles as the notification id, so each test reads the notification
 * under that number. A message with an image becomes a big-picture notification and one without
 * becomes big text. The tests also cover foreground filtering, duplicate ck values, the push-off
 * switch and the custom mode in which the payload is broadcast instead of shown.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.LiveOpsTestSupport.PNG;
import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static com.igaworks.liveops.LiveOpsTestSupport.deliverGcmMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.stub.LiveOpsBackend;
import com.jalnovia.infinity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private LiveOpsBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = LiveOpsBackend.start();
		backend.reset();
	}

	@Test
	public void messageWithoutImageIsShownAsBigTextAndStored() {
		// The arguments alternate key and value; ck 501 is both the message key and the
		// notification id checked below.
		deliverGcmMessage(app, "ck", "501", "sub_ck", "1", "title", "Sale", "msg", "Everything half price");

		Notification n = notifications.getNotification(501);
		assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Everything half price", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The message is stored under its ck in the push message preferences.
		assertTrue(PushMsgList.getPushMsgSP(app).contains("501"));
	}

	@Test
	public void messageWithImageIsShownAsBigPicture() throws Exception {
		backend.putFile("/push.png", PNG);
		deliverGcmMessage(app, "ck", "502", "sub_ck", "1", "title", "New hero", "msg", "Meet her", "img", backend.url("/push.png"));

		// The image is downloaded before posting, so the notification appears only after a wait.
		await("big picture notification", () -> notifications.getNotification(502) != null);
		Notification n = notifications.getNotification(502);
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("Meet her", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void inForegroundOnlyMessagesThatAskForItAreShown() {
		// A set-up activity puts the app in the foreground while both messages arrive.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// genWhileRun "false" asks not to be shown while the app runs; 504 carries no flag and is
		// shown.
		deliverGcmMessage(app, "ck", "503", "sub_ck", "1", "msg", "quiet", "genWhileRun", "false");
		deliverGcmMessage(app, "ck", "504", "sub_ck", "1", "msg", "loud");
		main.pause();

		assertNull(notifications.getNotification(503));
		assertNotNull(notifications.getNotification(504));
	}

	@Test
	public void messageAlreadyReceivedIsNotShownAgain() {
		deliverGcmMessage(app, "ck", "505", "sub_ck", "1", "msg", "once");
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		deliverGcmMessage(app, "ck", "506", "sub_ck", "1", "msg", "other");
		// The same ck 505 arrives a second time and is not shown again.
		deliverGcmMessage(app, "ck", "505", "sub_ck", "1", "msg", "once");

		assertNull(notifications.getNotification(505));
		assertNotNull(notifications.getNotification(506));
	}

	@Test
	public void messageIsNotShownWhilePushIsTurnedOff() {
		// Push is turned off with no callback, and the message is neither shown nor stored.
		LiveOpsPushService.enableService(app, false, null);
		deliverGcmMessage(app, "ck", "507", "sub_ck", "1", "msg", "muted");

		assertNull(notifications.getNotification(507));
		assertTrue(PushMsgList.getPushMsgList(app).isEmpty());

		LiveOpsPushService.enableService(app, true, null);
		deliverGcmMessage(app, "ck", "508", "sub_ck", "1", "msg", "back");
		assertNotNull(notifications.getNotification(508));
	}

	@Test
	public void inCustomModeThePayloadGoesToThisAppAlone() {
		// The flag is written straight into the common preferences to turn on custom notification
		// mode.
		app.getSharedPreferences(LiveOpsCommonDAO.COMMON_SP, 0).edit().putBoolean("useCustomNotification", true).commit();
		deliverGcmMessage(app, "ck", "509", "sub_ck", "1", "msg", "custom");

		// In custom mode the payload is broadcast with this action instead of being posted as a
		// notification.
		Intent sent = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.igaworks.liveops.gcm.intent.RECEIVE".equals(i.getAction())).findFirst().get();
		// The broadcast is bound to this app's package, so only this app receives it.
		assertEquals(app.getPackageName(), sent.getPackage());
		assertEquals("custom", sent.getStringExtra("msg"));
		assertNull(notifications.getNotification(509));
	}
}
