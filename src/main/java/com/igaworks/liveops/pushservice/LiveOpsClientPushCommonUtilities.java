/*
 * Posts the local (client push) notifications that LiveOpsReceiver builds, in basic, big-text and
 * big-picture style, under the event id. They use the same small icon and content intent as
 * GCMIntentService: the stored notification icon or the app icon, and
 * IgawLiveOpsPushMessageLauncherActivity when it is declared, else the app's launch intent.
 */
package com.igaworks.liveops.pushservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.utils.LiveOpsUtils;

/**
 * Every notification is posted under its event id, so a later call with the same id replaces the
 * one already shown rather than adding a second.
 */
public class LiveOpsClientPushCommonUtilities {

	/**
	 * Passing a null title makes builder fall back to the application label as the content title.
	 */
	public static void generateBasicNotification(Context context, String contentText, int eventId) {
		notify(context, builder(context, null, contentText, eventId), eventId);
	}

	public static void generateBigTextStyleNotification(Context context, String contentText, String title, String bigText, String summaryText, int eventId) {
		NotificationCompat.Builder builder = builder(context, title, contentText, eventId);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(bigText);
		// Only the null check applies here: an empty title still becomes the big content title,
		// while builder has already swapped it for the app label in the collapsed view.
		if (title != null)
			style.setBigContentTitle(title);
		// A null or empty summary is left unset, so no summary line is shown.
		if (summaryText != null && !summaryText.equals(""))
			style.setSummaryText(summaryText);
		notify(context, builder.setStyle(style), eventId);
	}

	public static void generateBigPictureStyleNotification(Context context, String contentText, Bitmap bigPicture, String bigContentTitle, String summaryText, int eventId) {
		NotificationCompat.Builder builder = builder(context, bigContentTitle, contentText, eventId);
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture(bigPicture);
		if (bigContentTitle != null)
			style.setBigContentTitle(bigContentTitle);
		if (summaryText != null && !summaryText.equals(""))
			style.setSummaryText(summaryText);
		notify(context, builder.setStyle(style), eventId);
	}

	/**
	 * A missing title is replaced with the application label, as GCMIntentService does.
	 */
	private static NotificationCompat.Builder builder(Context context, String title, String contentText, int eventId) {
		ApplicationInfo ai = context.getApplicationInfo();
		// getIdentifier returns 0 when no drawable has the stored name, as with the empty default;
		// the iconId > 0 test below then picks the app icon.
		int iconId = context.getResources().getIdentifier(LiveOpsCommonDAO.getInstance().getNotificationIconName(context), "drawable", context.getPackageName());
		if (title == null || title.equals(""))
			title = context.getPackageManager().getApplicationLabel(ai).toString();

		Intent notificationIntent;
		if (LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(context)) {
			notificationIntent = new Intent(context, IgawLiveOpsPushMessageLauncherActivity.class);
		} else {
			notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		// CLEAR_TOP with SINGLE_TOP brings an already running target activity to the front rather
		// than stacking a new copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the event id as the request code gives each event its own PendingIntent;
		// FLAG_CANCEL_CURRENT replaces an earlier one with the same id, so its extras are fresh.
		PendingIntent contentIntent = PendingIntent.getActivity(context, eventId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		// Auto-cancel removes the notification once the user taps it.
		return new NotificationCompat.Builder(context)
				.setSmallIcon(iconId > 0 ? iconId : ai.icon)
				.setContentTitle(title)
				.setContentText(contentText)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
	}

	private static void notify(Context context, NotificationCompat.Builder builder, int eventId) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(eventId, builder.build());
	}
}
