/*
 * Tests local push events scheduled through the alarm manager. Each event is set with a delay,
 * text and id. The tests fire the alarm's pending intent, let the main looper deliver it, and then
 * read the notification posted under the event id. The cases also cover cancelling by id and
 * dropping an event flagged not-always-shown while the app is in the foreground.
 */
package com.igaworks.liveops.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ClientPushEventTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	private Notification fireAlarmAndGetNotification(int eventId) throws Exception {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Sending the pending intent stands in for the alarm going off; idling the main looper
		// lets the receiver handle it before the notification is read.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(eventId);
	}

	@Test
	public void normalEventReachesReceiverThroughItsAlarmAndPostsItsText() throws Exception {
		LiveOpsPushService.setNormalClientPushEvent(app, 60, "Your energy is full", 7, true);
		// A delay of 60 schedules the trigger at least 59 seconds ahead, so the delay is in
		// seconds.
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= System.currentTimeMillis() + 59000);

		Notification n = fireAlarmAndGetNotification(7);
		assertEquals("Your energy is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Infinity", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void bigTextEventPutsEachTextInItsOwnPlace() throws Exception {
		// The texts are placed so each one shows up in a different notification extra.
		LiveOpsPushService.setBigTextClientPushEvent(app, 0, "content", "Big title", "the summary", "the long big text", 8, true);

		Notification n = fireAlarmAndGetNotification(8);
		assertEquals("the long big text", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals("the summary", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals("Big title", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
	}

	@Test
	public void cancelRemovesTheAlarm() {
		LiveOpsPushService.setNormalClientPushEvent(app, 30, "later", 9, true);
		// Cancelling with the same id removes the alarm set just before.
		LiveOpsPushService.cancelClientPushEvent(app, 9);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void eventNotAlwaysShownIsDroppedWhileTheAppIsInForeground() throws Exception {
		// The foreground flag is static, so it is restored in finally to keep other tests
		// unaffected.
		LiveOpsReceiver.isAppForeground = true;
		try {
			LiveOpsPushService.setNormalClientPushEvent(app, 0, "hidden", 10, false);
			// With the always-show flag false and the app in the foreground, no notification is
			// posted.
			assertEquals(null, fireAlarmAndGetNotification(10));
		} finally {
			LiveOpsReceiver.isAppForeground = false;
		}
	}
}
