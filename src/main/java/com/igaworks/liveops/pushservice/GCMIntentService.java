package com.igaworks.liveops.pushservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.model.PushEventComparator;
import com.igaworks.liveops.model.PushMsgModel;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages handed over by the wakeful receiver, drops duplicates, records each
 * accepted message in PushMsgList, and then either forwards it as an ordered broadcast or posts a
 * notification in one of several styles. IntentService runs onHandleIntent on its worker thread,
 * one intent at a time.
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		// The string passed to super names the worker thread that IntentService creates.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Every path, including errors and OutOfMemoryError, ends in the finally block, so the
		// wake lock taken by the receiver is always released once per intent.
		try {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// An empty bundle is ignored entirely. Send-error and deleted message types fall
			// through with no work, and only MESSAGE_TYPE_MESSAGE goes on to produce output.
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				/*
				 * Filter messages based on message type. Since it is likely
				 * that GCM will be extended in the future with new message
				 * types, just ignore any message types you're not interested
				 * in, or that you don't recognize.
				 */
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
						.equals(messageType)) {

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
						.equals(messageType)) {

				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
						.equals(messageType)) {

					// If it's a regular GCM message, do some work.

					try {

						// check local enable
						boolean isEnable = LiveOpsCommonDAO.getInstance()
								.getLocalPushEnable(this);

						// When the local switch is off, no message is stored or shown.
						if (isEnable) {
							Bundle bundle = intent.getExtras();

							// ck serves as the message key. It is used for duplicate detection and
							// is later parsed as the notification id and the PendingIntent request
							// code, so equal ck values replace each other's notification.
							String ck = bundle.getString("ck");
							String sub_ck = bundle.getString("sub_ck");
							Date date = new Date();

							String title = bundle.getString("title");
							// Title and message are normalised to empty strings so that later
							// equals("") checks and Html.fromHtml never see null.
							if (title == null)
								title = "";

							String msg = bundle.getString("msg");
							if (msg == null)
								msg = "";

							// Check duplications
							String lastCK = "";

							// A missing ck, or the value "0", skips both tracking and the
							// duplicate checks, so such messages are never treated as repeats.
							if (ck != null && !ck.equals("0")) {
								LiveOpsPushService.framework()
										.setTrackingInfo(this, ck, sub_ck,
												date.getTime(), title, msg);
								try {
									// The check returns early when the stored list already holds
									// an entry under the key ck, or when the cached last conversion
									// equals ck. In either case the message is neither stored nor
									// shown, but the finally block still releases the wake lock.
									ArrayList<String> pushMsgList = PushMsgList
											.getPushMsgList(this);
									if (pushMsgList != null
											&& PushMsgList.getPushMsgSP(this).contains(ck)) {
										Log.d("LiveOps",
												"CK exists. Skip adding to PushMsgList");
										return;
									}

									lastCK = PushMsgList.getLastConversion();
									if (lastCK != null && lastCK.equals(ck)) {
										Log.d("LiveOps",
												"CK exists in cache");
										return;
									}

								} catch (Exception e) {
									// A failure while reading the list or cache is only logged,
									// and the message goes on as if it were new.
									e.printStackTrace();
								}
							}

							// A null ck is stored as "0", which makeNotification then parses to
							// request code and notification id 0.
							if (ck == null)
								ck = "0";

							// The message is added before any notification is built.
							// makeNotification reads this list back, so its size already counts
							// the current message when stacking is decided.
							PushMsgList.addPushMsg2List(this, ck, sub_ck,
									date.getTime(), title, msg);

							boolean useCustomNotificationFlag = LiveOpsCommonDAO
									.getInstance()
									.getUseCustomNotificationFlag(this);

							// In custom mode the app gets the raw payload and no notification is
							// posted here.
							if (useCustomNotificationFlag) {

								Log.i("LiveOps",
										"IgawLiveOps.setCustomNotificationFlag api was called. Forward push message information.");
								Intent receivedIntent = new Intent(
										"com.igaworks.liveops.gcm.intent.RECEIVE");
								// ck, sub_ck and the sender id are removed from the forwarded
								// extras, so receivers see only the remaining payload fields.
								receivedIntent.putExtras(bundle);
								receivedIntent
										.removeExtra("ck");
								receivedIntent
										.removeExtra("sub_ck");
								receivedIntent
										.removeExtra("com.igaworks.liveops.sender.id");

								// The ordered broadcast is kept to this app's own package; its
								// receivers get it one after another by priority, and any of them
								// may abort it.
								receivedIntent.setPackage(getPackageName());
								sendOrderedBroadcast(receivedIntent, null);
							} else {
								generateNotification(this, bundle, ck,
										title, msg);
							}

						} else {
							Log.i("LiveOps",
									"GCMIntentService received GCM message but local enable = "
											+ isEnable);
							// The local flag is passed back into enableService as false.
							LiveOpsPushService.enableService(this, isEnable, null);

							// Delay before releasing the wake lock
							Thread.sleep(15000);

						}

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("LiveOps",
								"GCMIntentService >> onMessage() : error!");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "GCMIntentService - onHandleIntent Error: "
					+ e.getMessage());
		} catch (OutOfMemoryError Err) {
			Log.w("IGAW_QA", "OOM Error: " + Err.getMessage());
		} finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			try {
				// The wake lock must be released on every path. If completing the wakeful intent
				// throws, the error is logged and swallowed so the service can finish.
				LiveOpsGCMBroadcastReceiver.completeWakefulIntent(intent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("LiveOps", "Skip completeWakefulIntent");
			}
		}
	}

	/**
	 * Reads per-message options from the bundle and stored options from LiveOpsCommonDAO, chooses
	 * the icon and fallback title, then calls makeNotification unless the message asks not to be
	 * shown while the app is in the foreground.
	 */
	private void generateNotification(final Context context, Bundle bundle,
			String ck, String title, String message) {

		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		int iconResourceID = 0;
		String imageUrlStr = "";

		// Foreground display, vibration and sound all default to on, and an absent bundle key
		// keeps the default.
		boolean genWhileRun = true;
		boolean genVibe = true;
		boolean genSound = true;

		String deepLinkUrl = "";
		String deepLinkStr = null;

		int priNotiOpt = LiveOpsCommonDAO.getInstance()
				.getPriorityNotiOption(context);
		int visibilityNotiOpt = LiveOpsCommonDAO.getInstance()
				.getVisibilityNotiOption(context);
		boolean useStackingNotiOpt = LiveOpsCommonDAO.getInstance()
				.getUseStackingNotiOption(context);

		if (bundle != null) {

			imageUrlStr = bundle.getString("img");
			if (imageUrlStr == null)
				imageUrlStr = "";

			String genWhileRunStr = bundle.getString("genWhileRun");
			// Boolean.parseBoolean returns true only for "true" in any letter case, so a present
			// value such as "1" or "yes" turns the option off.
			if (genWhileRunStr != null)
				genWhileRun = Boolean.parseBoolean(genWhileRunStr);

			String genVibeStr = bundle.getString("genVibe");
			String genSoundStr = bundle.getString("genSound");

			if (genVibeStr != null)
				genVibe = Boolean.parseBoolean(genVibeStr);
			if (genSoundStr != null)
				genSound = Boolean.parseBoolean(genSoundStr);

			deepLinkUrl = bundle.getString("deepLinkUrl");
			if (deepLinkUrl == null)
				deepLinkUrl = "";

			deepLinkStr = bundle.getString("deepLink");
			if (deepLinkStr == null)
				deepLinkStr = "";

		}

		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
			
			String noticontname = LiveOpsCommonDAO.getInstance()
					.getNotificationIconName(context);
			// getIdentifier returns 0 when no drawable has the stored name, and then the app's own
			// launcher icon is used instead.
			int resid = context.getResources().getIdentifier(noticontname,
					"drawable", context.getPackageName());
			if (resid > 0) {
				iconResourceID = resid;

				LiveOpsLogger.logging(context, "LiveOps",
						"Custom notification icon.", Log.VERBOSE, true);

			} else {
				iconResourceID = ai.icon;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, iconResourceID stays 0 and ai stays null, so an empty
			// title also stays empty below.
			ai = null;
			e.printStackTrace();

		}

		// Only a missing or empty title is replaced, and it is replaced with the application
		// label.
		if (title.equals("")) {
			title = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
		}

		// With genWhileRun false, the notification is silently dropped when
		// LiveOpsUtils.isForeground reports the app in front, but the message has already been
		// stored in PushMsgList.
		if (genWhileRun) {

			makeNotification(context, title, message, iconResourceID,
					imageUrlStr, deepLinkUrl, deepLinkStr, genSound, genVibe,
					ck, priNotiOpt,visibilityNotiOpt, useStackingNotiOpt);

		} else {
			boolean isForeground = LiveOpsUtils.isForeground(context);
			if (isForeground == false) {
				makeNotification(context, title, message, iconResourceID,
						imageUrlStr, deepLinkUrl, deepLinkStr, genSound,
						genVibe, ck, priNotiOpt,visibilityNotiOpt, useStackingNotiOpt);
			}
		}

	}

	/**
	 * Chooses between an inbox-style stacked notification, a plain notification for devices below
	 * Jelly Bean, a big-picture notification built on a background thread, and a big-text
	 * notification. Most errors are caught and logged here rather than passed to the caller.
	 */
	private void makeNotification(Context context, String title,
			String message, int iconId, String imageUrlStr,
			String deepLinkUrl, String deepLinkStr, boolean genSound,
			boolean genVibe, String ck, int priNotiOpt,int visibilityNotiOpt,
			boolean stackingOpt) {

		try {

			int requestCode = 0;
			try {
				// For example, ck "1234" gives request code and notification id 1234, so a later
				// push with the same ck replaces this notification. A non-numeric ck leaves the
				// value at 0.
				requestCode = Integer.parseInt(ck);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ArrayList<String> pushMsgList = PushMsgList
					.getPushMsgList(context);
			if (pushMsgList.size() == 1) {
				LiveOpsLogger.logging(context, "LiveOps",
						"PushMsgList size = " + pushMsgList.size(),
						Log.DEBUG, true);
			}
			// Stacking applies only when enabled and the stored list holds at least two messages,
			// counting the one just added. A single message always takes the non-stacked path.
			if (stackingOpt && pushMsgList.size() > 1) {
				makeInboxStyleNotification(context, title, message, iconId,
						imageUrlStr, deepLinkUrl, deepLinkStr, genSound,
						genVibe, ck, priNotiOpt,visibilityNotiOpt, pushMsgList);

			}else{

				// Devices below Jelly Bean get a plain notification without big view styles
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

					NotificationManager mNotificationManager = (NotificationManager) context
							.getSystemService(NOTIFICATION_SERVICE);

					// This branch builds a single-line notification with no style object. HTML
					// markup in title and text is rendered through Html.fromHtml.
					NotificationCompat.Builder mNotificationCompat = new NotificationCompat.Builder(
							context).setContentTitle(Html.fromHtml(title))
							.setContentText(Html.fromHtml(message))
							.setSmallIcon(iconId).setVisibility(visibilityNotiOpt).setPriority(priNotiOpt)
							.setAutoCancel(true);

					// -1 means no brand colour is stored, and setColor is applied only on API 21
					// and later.
					int notificationIconBackgroundColor = LiveOpsCommonDAO
							.getInstance().getNotificationIconBackgroundColor(
									context);

					Bitmap largeIconBitmap = null;
					try {
						String largeIconName = LiveOpsCommonDAO.getInstance()
								.getLargeIconName(context);
						// A failure while loading the large icon is logged, and the notification
						// is built without one.
						if (!largeIconName.equals("")) {
							largeIconBitmap = LiveOpsUtils
									.getImageResourceForLiveOps(context,
											largeIconName);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (largeIconBitmap != null) {
						mNotificationCompat.setLargeIcon(largeIconBitmap);
						LiveOpsLogger.logging(context, "LiveOps",
								"Use largeIcon.", Log.DEBUG, true);
					}

					if (notificationIconBackgroundColor != -1) {
						if (android.os.Build.VERSION.SDK_INT >= 21) {
							try {
								mNotificationCompat
										.setColor(notificationIconBackgroundColor);
								LiveOpsLogger.logging(context, "LiveOps",
										"Use custom brand color. Color code: "
												+ Integer.toHexString(notificationIconBackgroundColor),
										Log.DEBUG, true);
							} catch (Exception err) {
								Log.e("LiveOps",
										"android-suport-v4 issue: "
												+ err.getMessage());
								err.printStackTrace();
							}
						}
					}

					Intent notificationIntent = null;
					// Taps open the bundled launcher activity when
					// checkIgawLiveOpsPushMessageLauncherActivity reports it available, and
					// otherwise open the app's launch intent. Deep link extras ride on whichever
					// intent is chosen.
					if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext())){
						notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);
					}else{
						notificationIntent = context
								.getPackageManager()
								.getLaunchIntentForPackage(
										context.getPackageName());
					}

					if (!deepLinkStr.equals("")) {
						notificationIntent.putExtra(
								"com.igaworks.liveops.deepLink",
								deepLinkStr);
					}
					if (!deepLinkUrl.equals("")) {
						notificationIntent.putExtra(
								"com.igaworks.liveops.deepLinkUrl",
								deepLinkUrl);
					}

					// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity
					// at the top of the stack and delivers the new intent to it, instead of
					// stacking another copy.
					notificationIntent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request
					// code, so the newest deep link extras are always the ones delivered.
					PendingIntent intent = PendingIntent.getActivity(context, requestCode,
							notificationIntent,
							PendingIntent.FLAG_CANCEL_CURRENT);

					mNotificationCompat.setContentIntent(intent);

					Notification notification = mNotificationCompat.build();
					// The auto-cancel flag and the default sound and vibration bits are applied to
					// the built Notification itself, on top of the builder settings.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					if (genSound)
						notification.defaults |= Notification.DEFAULT_SOUND;
					if (genVibe)
						notification.defaults |= Notification.DEFAULT_VIBRATE;

					mNotificationManager.notify(requestCode, notification);
				} else {

					// Check Image
					if (imageUrlStr.equals("")) {
							// Without an image URL the text is shown in big-text style, which
							// expands to the full message.
							createBigTextPushNotification(context,
									deepLinkUrl, deepLinkStr, title, iconId,
									message, genSound, genVibe, requestCode, priNotiOpt,visibilityNotiOpt);
					} else {
						
						try{
							// The image is fetched on its own thread so the network call does not
							// run on the service thread. The service then returns and the wake
							// lock is released while the download may still be running. title is
							// passed twice, once as the title and once as the big-picture title.
							DownloadImageFromUrl downloadImgTask = new DownloadImageFromUrl(
									context, imageUrlStr, iconId, title, message, title, requestCode,
									genSound, genVibe, deepLinkStr, deepLinkUrl, ck, priNotiOpt,visibilityNotiOpt);

							// A daemon thread does not keep the process alive by itself once other
							// threads are done.
							downloadImgTask.setDaemon(true);
							downloadImgTask.start();
						}catch(Exception e){
							Log.e("IGAWORKS_LiveOps >> GCMIntentService >> BigPicturePushNotifcation",
									"ASPushService.BIG_PICTURE_STYLE >> Thread Error:" + e.getMessage());
							// If the thread cannot be created or started, the same message is
							// shown as big text instead, so it still appears.
							createBigTextPushNotification(context,
									deepLinkUrl, deepLinkStr, title, iconId,
									message, genSound, genVibe, requestCode, priNotiOpt,visibilityNotiOpt);
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "makeNotification Error: "
					+ e.getMessage());
		}
	}

	/**
	 * Background thread that downloads the image and posts a big-picture notification. Any
	 * exception on the way, including a failed download, falls back to
	 * createBigTextPushNotification with the same id.
	 */
	class DownloadImageFromUrl extends Thread {
		private Context context_;
		private String url_;
		private int iconId_;
		private String title_;
		private String contentText_;
		private String bigPictureTitle_;
		/**
		 * notificationId is used both as the id passed to notify and as the PendingIntent request
		 * code, matching the value makeNotification derived from ck.
		 */
		private int notificationId;
		private boolean genSound;
		private boolean genVibe;
		private String deepLinkStr;
		private String deepLinkUrl;
		private int priority;
		private int visibility;

		public DownloadImageFromUrl(Context context, String url, int iconId,
				String title, String contentText, String bigPictureTitle,
				int notificationId,
				boolean genSound, boolean genVibe, String deepLinkStr,
				String deepLinkUrl, String ck,int priority,int visibility) {
			this.context_ = context;
			this.url_ = url;
			this.iconId_ = iconId;
			this.title_ = title;
			this.contentText_ = contentText;
			this.bigPictureTitle_ = bigPictureTitle;
			this.notificationId = notificationId;
			this.genSound = genSound;
			this.genVibe = genVibe;
			this.deepLinkStr = deepLinkStr;
			this.deepLinkUrl = deepLinkUrl;
			this.priority = priority;
			this.visibility = visibility;

		}

		public void run() {

			try {

				// The download runs before any builder work, so a failing URL reaches the big-text
				// fallback without posting anything partial.
				Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(url_);

				NotificationManager notificationManager = (NotificationManager) context_
						.getSystemService(NOTIFICATION_SERVICE);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context_).setSmallIcon(iconId_)
						.setContentTitle(Html.fromHtml(title_))
						.setContentText(Html.fromHtml(contentText_)).setPriority(priority).setVisibility(visibility)
						.setAutoCancel(true);

				NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
				bigPicStyle.bigPicture(bitmap);

				// The expanded title uses the big-picture title when it is non-empty and falls
				// back to title_ otherwise. The summary line below carries the message text.
				if (!bigPictureTitle_.equals("")) {
					bigPicStyle.setBigContentTitle(Html
							.fromHtml(bigPictureTitle_));
				} else {
					bigPicStyle.setBigContentTitle(title_);
				}
				bigPicStyle.setSummaryText(Html.fromHtml(contentText_));
				mBuilder.setStyle(bigPicStyle);
				
				Intent notificationIntent = null;
				// getApplicationContext is the enclosing service's context, while the intent
				// target is built from context_.
				if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext())){
					notificationIntent = new Intent(context_, IgawLiveOpsPushMessageLauncherActivity.class);
				}else{
					notificationIntent = context_.getPackageManager().getLaunchIntentForPackage(context_.getPackageName());
				}
				
				if(!deepLinkStr.equals("")){
					notificationIntent.putExtra("com.igaworks.liveops.deepLink",
							deepLinkStr);
				}
				if(!deepLinkUrl.equals("")){
					notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
				}

				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);

				PendingIntent intent = PendingIntent.getActivity(context_,
						notificationId, notificationIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
				mBuilder.setContentIntent(intent);

				// The large icon and brand colour follow the same rules as the other notification
				// styles, with -1 meaning no colour.
				int notificationIconBackgroundColor = LiveOpsCommonDAO
						.getInstance().getNotificationIconBackgroundColor(
								context_);

				Bitmap largeIconBitmap = null;
				try {
					String largeIconName = LiveOpsCommonDAO.getInstance()
							.getLargeIconName(context_);
					if (!largeIconName.equals("")) {
						largeIconBitmap = LiveOpsUtils
								.getImageResourceForLiveOps(context_,
										largeIconName);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (largeIconBitmap != null) {
					mBuilder.setLargeIcon(largeIconBitmap);
					LiveOpsLogger.logging(context_, "LiveOps",
							"Use largeIcon.", Log.DEBUG, true);
				}

				if (notificationIconBackgroundColor != -1) {
					if (android.os.Build.VERSION.SDK_INT >= 21) {
						try {
							mBuilder.setColor(notificationIconBackgroundColor);
							LiveOpsLogger.logging(context_, "LiveOps",
									"Use custom brand color. Color code: "
											+ Integer.toHexString(notificationIconBackgroundColor),
									Log.DEBUG, true);
						} catch (Exception err) {
							Log.e("LiveOps",
									"android-suport-v4 issue: "
											+ err.getMessage());
							err.printStackTrace();
						}
					}
				}

				Notification notification = mBuilder.build();

				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (genSound)
					notification.defaults |= Notification.DEFAULT_SOUND;

				if (genVibe)
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				// Posting under the same id as the fallback means that, at most, one notification
				// per id is visible.
				notificationManager.notify(notificationId,
						notification);

			} catch (Exception e) {
				e.printStackTrace();
				// Fall back to a big text notification when the image cannot be shown
				createBigTextPushNotification(context_, deepLinkUrl,
						deepLinkStr, title_, iconId_, contentText_, genSound,
						genVibe, notificationId, priority,visibility);
			}

		}
	}

	/**
	 * Builds and posts a big-text notification under rootUniqueID, which serves as both the
	 * notification id and the PendingIntent request code. Errors are only logged, so a failure
	 * here leaves the message unshown.
	 */
	private void createBigTextPushNotification(Context context,
			String deepLinkUrl, String deepLinkStr, String title, int iconId_,
			String message, boolean genSound, boolean genVibe,
			int rootUniqueID,int priority,int visibility) {

		try {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(NOTIFICATION_SERVICE);

			Intent notificationIntent = null;
			if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext())){
				notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);
			}else{
				notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			}

			if(!deepLinkStr.equals("")){
				notificationIntent.putExtra("com.igaworks.liveops.deepLink",
						deepLinkStr);
			}
			if(!deepLinkUrl.equals("")){
				notificationIntent.putExtra("com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
			}
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			
			
			// FLAG_CANCEL_CURRENT replaces any PendingIntent with this request code, so the deep
			// link extras set above take effect.
			PendingIntent intent = PendingIntent.getActivity(context,
					rootUniqueID, notificationIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setContentTitle(Html.fromHtml(title))
					.setSmallIcon(iconId_)
					.setContentText(Html.fromHtml(message)).setAutoCancel(true)
					.setPriority(priority).setVisibility(visibility)
					.setContentIntent(intent);

			// BigTextStyle shows the whole message when expanded, while setContentText shows the
			// collapsed single line.
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
					.bigText(Html.fromHtml(message));
			mBuilder.setStyle(bigTextStyle);

			int notificationIconBackgroundColor = LiveOpsCommonDAO
					.getInstance().getNotificationIconBackgroundColor(context);

			Bitmap largeIconBitmap = null;
			try {
				String largeIconName = LiveOpsCommonDAO.getInstance()
						.getLargeIconName(context);
				if (!largeIconName.equals("")) {
					largeIconBitmap = LiveOpsUtils
							.getImageResourceForLiveOps(context, largeIconName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (largeIconBitmap != null) {
				mBuilder.setLargeIcon(largeIconBitmap);
				LiveOpsLogger.logging(context, "LiveOps",
						"Use largeIcon.", Log.DEBUG, true);
			}

			if (notificationIconBackgroundColor != -1) {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					try {
						mBuilder.setColor(notificationIconBackgroundColor);
						LiveOpsLogger.logging(context, "LiveOps",
								"Use custom brand color. Color code: "
										+ Integer.toHexString(notificationIconBackgroundColor),
								Log.DEBUG, true);
					} catch (Exception err) {
						Log.e("LiveOps",
								"android-suport-v4 issue: " + err.getMessage());
						err.printStackTrace();
					}
				}
			}

			// Builder settings are applied first, and the flag and default bits are then ORed into
			// the built Notification.
			Notification notification = mBuilder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// vibrate and sound api
			if (genSound)
				notification.defaults |= Notification.DEFAULT_SOUND;

			if (genVibe)
				notification.defaults |= Notification.DEFAULT_VIBRATE;

			notificationManager.notify(rootUniqueID, notification);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps",
					"bigText: Error " + e.getMessage());
		}

	}

	/**
	 * Merges all stored messages into one inbox-style notification. It first cancels every
	 * notification posted by the app, then posts a single summary under the current ck's id.
	 * Stored stacking texts override the current title and message when they are non-empty.
	 */
	private void makeInboxStyleNotification(Context context, String title,
			String message, int iconId, String imageUrlStr,
			final String deepLinkUrl, final String deepLinkStr,
			boolean genSound, boolean genVibe, String ck, int priNotiOpt,int visibilityNotiOpt,
			final ArrayList<String> pushMsgList) {

		try {
			int requestCode = 0;
			try {
				requestCode = Integer.parseInt(ck);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Entries that fail to parse are dropped by convert2Model, and the rest are ordered by
			// PushEventComparator before lines are taken from the front.
			ArrayList<PushMsgModel> pushList = convert2Model(pushMsgList);
			Collections.sort(pushList, new PushEventComparator());

			try {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(NOTIFICATION_SERVICE);
				// cancelAll removes every notification of this app, including earlier single ones
				// under other ids, so only the stacked one remains. A failure here is logged and
				// posting continues.
				notificationManager.cancelAll();
			} catch (Exception e) {
				e.printStackTrace();
			}
			boolean useTitleForStacking = LiveOpsCommonDAO.getInstance()
					.getTitleForStackingOption(context);
			String StackingTitle = LiveOpsCommonDAO.getInstance()
					.getStackingContenTitle(context);
			String StackingMsg = LiveOpsCommonDAO.getInstance()
					.getStackingContenText(context);
			String bigContentTitle = LiveOpsCommonDAO.getInstance()
					.getStackingBigContentTitle(context);
			String StatckingSummaryText = LiveOpsCommonDAO.getInstance()
					.getStackingBigContentSummaryText(context);

			final NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = null;
			if(LiveOpsUtils.checkIgawLiveOpsPushMessageLauncherActivity(getApplicationContext())){
				notificationIntent = new Intent(this, IgawLiveOpsPushMessageLauncherActivity.class);
			}else{
				notificationIntent = context
						.getPackageManager()
						.getLaunchIntentForPackage(context.getPackageName());
			}
			
			
			if (!deepLinkStr.equals("")) {
				notificationIntent.putExtra(
						"com.igaworks.liveops.deepLink", deepLinkStr);
			}
			if (!deepLinkUrl.equals("")) {
				notificationIntent.putExtra(
						"com.igaworks.liveops.deepLinkUrl", deepLinkUrl);
			}

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent intent = PendingIntent.getActivity(context, requestCode,
					notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					context).setSmallIcon(iconId).setAutoCancel(true).setPriority(priNotiOpt)
							.setVisibility(visibilityNotiOpt)
					.setContentIntent(intent);

			// The collapsed title and text use the stored stacking values when they are non-empty,
			// and otherwise use the current message's title and text.
			if (StackingTitle != null && !StackingTitle.equals("")) {
				mBuilder.setContentTitle(Html.fromHtml(StackingTitle));
			} else {
				mBuilder.setContentTitle(Html.fromHtml(title));
			}
			if (StackingMsg != null && !StackingMsg.equals("")) {
				mBuilder.setContentText(Html.fromHtml(StackingMsg));
			} else {
				mBuilder.setContentText(Html.fromHtml(message));
			}

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

			// The expanded title is chosen in this order: the big content title, then the stacking
			// title, then the message title.
			if (bigContentTitle != null && !bigContentTitle.equals("")) {
				inboxStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
			} else if (StackingTitle != null && !StackingTitle.equals("")) {
				inboxStyle.setBigContentTitle(Html.fromHtml(StackingTitle));
			} else {
				inboxStyle.setBigContentTitle(Html.fromHtml(title));
			}
			for (int inbox_item = 0; inbox_item < pushList.size(); inbox_item++) {

				if (useTitleForStacking) {
					inboxStyle.addLine(Html.fromHtml(pushList.get(inbox_item)
							.getTitle()));
				} else {
					inboxStyle.addLine(Html.fromHtml(pushList.get(inbox_item)
							.getMsg()));
				}
				// The break test runs after the line is added, so at most six lines are shown. For
				// example, with ten entries, indices 0 to 5 are added and the loop stops at index
				// 5.
				if (inbox_item > 4) {
					break;
				}
			}

			// The summary line is set only for a non-empty stored value.
			if (!StatckingSummaryText.equals("")) {
				inboxStyle.setSummaryText(Html.fromHtml(StatckingSummaryText));
			}

			mBuilder.setStyle(inboxStyle);

			int notificationIconBackgroundColor = LiveOpsCommonDAO
					.getInstance().getNotificationIconBackgroundColor(context);

			Bitmap largeIconBitmap = null;
			try {
				String largeIconName = LiveOpsCommonDAO.getInstance()
						.getLargeIconName(context);
				if (!largeIconName.equals("")) {
					largeIconBitmap = LiveOpsUtils
							.getImageResourceForLiveOps(context, largeIconName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (largeIconBitmap != null) {
				mBuilder.setLargeIcon(largeIconBitmap);
				LiveOpsLogger.logging(context, "LiveOps",
						"Use largeIcon.", Log.DEBUG, true);
			}

			if (notificationIconBackgroundColor != -1) {
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					try {
						mBuilder.setColor(notificationIconBackgroundColor);
						LiveOpsLogger.logging(context, "LiveOps",
								"Use custom brand color. Color code: "
										+ Integer.toHexString(notificationIconBackgroundColor),
								Log.DEBUG, true);
					} catch (Exception err) {
						Log.e("LiveOps",
								"android-suport-v4 issue: " + err.getMessage());
						err.printStackTrace();
					}
				}
			}

			Notification notification = mBuilder.build();

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (genSound)
				notification.defaults |= Notification.DEFAULT_SOUND;

			if (genVibe)
				notification.defaults |= Notification.DEFAULT_VIBRATE;

			// The id comes from the current message's ck, so the next stacked post under another
			// ck follows the cancelAll above rather than replacing this one in place.
			mNotificationManager.notify(requestCode, notification);

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "makeInboxStyleNotification"
					+ e.getMessage());
		}

	}

	/**
	 * Each stored entry is a JSON object with title, msg, receive_time and ck. getInt accepts a
	 * numeric string for ck, while missing keys or a non-numeric ck throw JSONException and that
	 * entry is skipped, so the result can be shorter than the input.
	 */
	private ArrayList<PushMsgModel> convert2Model(ArrayList<String> pushMsgList) {

		ArrayList<PushMsgModel> result = new ArrayList<PushMsgModel>();

		for (String msg : pushMsgList) {
			try {
				JSONObject push = new JSONObject(msg);

				String title = push.getString("title");
				String content = push.getString("msg");
				long receive_time = push.getLong("receive_time");
				int ck = push.getInt("ck");

				PushMsgModel gcmEvent = new PushMsgModel(ck, title, content,
						receive_time);
				result.add(gcmEvent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}
