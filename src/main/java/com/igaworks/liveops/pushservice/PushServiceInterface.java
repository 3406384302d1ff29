/*
 * Contract that LiveOpsPushService delegates every call to, implemented by PushServiceImpl. It
 * covers lifecycle (initialize, resume), enabling the service, scheduling and cancelling local
 * client-push events by event id, intent and callback handling, and registration-id and tracking
 * methods that the facade does not expose.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

public interface PushServiceInterface {

	public void initialize(Context context);
	
	public void initialize(Context context, String app_key);

	public void resume(Context context);
	
	public String getGcmSenderId();
	
	public void enableService(Context context, boolean isServiceON, LiveOpsGCMPushEnableEventListener callback);

	/**
	 * alwaysIsShown is later read by LiveOpsReceiver to decide whether the notification appears
	 * while the app is in the foreground.
	 */
	public void setNormalClientPushEvent(final Context context, final long second, String contentText, int eventId, boolean alwaysIsShown);

	public void setBigTextClientPushEvent(final Context context, final long second ,String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown);

	public void setBigPictureClientPushEvent(final Context context, final long second , String contentText, String bigContentTitle, String summaryText, String largeBigImageUrl, int eventId, boolean alwaysIsShown);

	/**
	 * Removes the event scheduled with the same eventId.
	 */
	public void cancelClientPushEvent(Context context, int eventId);
	
	public void onNewIntent(Context context, Intent intent);
	
	public void setLiveOpsNotificationCallback(LiveOpsNotificationCallback notificationCallback);

	public void setRegistrationIdEventListener(RegistrationIdEventListener callback);

	/**
	 * Not exposed by the facade; only code holding the implementation can call it.
	 */
	public String getRegistrationId(Context context);

	public void setTrackingInfo(Context context, String ck, String sub_ck, long receivedTimeMs, String title, String msg);

	public void sendRegistrationIdToBackend(Context context, String c2dm_devicetoken);

}
