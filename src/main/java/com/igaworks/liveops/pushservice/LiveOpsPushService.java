/*
 * Static facade that forwards every push-service call to one PushServiceInterface implementation
 * held in a static field. The static initializer creates a PushServiceImpl and registers it with
 * CommonFrameworkImpl as an activity listener under the key "LiveOps". Every public method goes
 * through framework() before delegating. framework() recreates the implementation if the field is
 * null. It also replaces IgawCommon.igawPubQueue with a new single-thread executor when that queue
 * is missing or shut down. The style constants are the values LiveOpsReceiver switches on when it
 * builds a notification.
 */
package com.igaworks.liveops.pushservice;

import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawCommon;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;

import java.util.concurrent.Executors;

/**
 * Callers use only the static methods, so all of them share the same implementation instance.
 */
public class LiveOpsPushService {

	/**
	 * Notification style: basic notification
	 */
	public static final int NORMAL_STYLE				= 0;

	/**
	 * Notification style: big text style notification
	 */
	public static final int BIG_TEXT_STYLE 			= 1;

	/**
	 * Notification style: big picture style notification
	 */
	public static final int BIG_PICTURE_STYLE	= 2;



	/**
	 * Shared by every caller for the life of the class loader. Nothing in this class resets it
	 * after the static initializer assigns it.
	 */
	static PushServiceInterface impl;

	static {

		if(impl == null)
			impl = new PushServiceImpl();

		// The cast requires PushServiceImpl to also implement CommonActivityListener; otherwise
		// class initialization fails with a ClassCastException and the facade cannot load.
		CommonFrameworkImpl.addActivityListener("LiveOps",(CommonActivityListener)impl);
	}

	public static PushServiceInterface framework() {

		// This guard rarely fires, because the static initializer already assigned the field
		// before any static method can run.
		if(impl == null)
			impl = new PushServiceImpl();

		// Guarantees a live queue before each delegated call. Tasks submitted to a shut-down
		// executor would be rejected, so a shut-down queue is swapped for a fresh one.
		if(IgawCommon.igawPubQueue == null || IgawCommon.igawPubQueue.isShutdown())
			IgawCommon.igawPubQueue = Executors.newSingleThreadExecutor();

		return impl;
	}


	/**
	 * Initialize LiveOps Push Service<br>
	 * </br>
	 *
	 * @param context
	 */
	public static void initialize(Context context){
		framework().initialize(context);
	}
	
	/**
	 * Initialize LiveOps Push Service with an application key<br>
	 * </br>
	 *
	 * @param context
	 */
	public static void initialize(Context context, String app_key){
		framework().initialize(context, app_key);
	}
	

	
	/**
	 * Resume LiveOps Push Service<br>
	 * </br>
	 *
	 * @param context
	 */
	public static void resume(Context context) {
		framework().resume(context);
	}

	

	/**
	 * Enable or Disable LiveOps Push Service
	 * @param context
	 * @param isServiceON
	 */
	public static void enableService(Context context, boolean isServiceON, LiveOpsGCMPushEnableEventListener callback) {
		// The local switch that GCMIntentService checks before it stores or shows a push.
		LiveOpsCommonDAO.getInstance().setLocalPushEnable(context, isServiceON);
		framework().enableService(context, isServiceON, callback);
	}

	/**
	 * To configure a basic style client push event<br>
	 *
	 * @param context
	 * @param second
	 * @param contentText ( Msg contents)
	 * @param eventId ( The number of event id)
	 * @param alwaysIsShown ( Whether the notification is shown while the app is in the foreground)
	 */
	public static void setNormalClientPushEvent(final Context context, final long second, String contentText, int eventId, boolean alwaysIsShown) {

		// eventId is what cancelClientPushEvent later takes to remove this event, and the receiver
		// passes it on to the notification builders.
		framework().setNormalClientPushEvent(context, second, contentText, eventId, alwaysIsShown);
	}

	/**
	 * To set customizable Bigtext style push notification<br>
	 *
	 * @param context
	 */
	public static void setBigTextClientPushEvent(final Context context, final long second ,String contentText, String bigContentTitle, String summaryText, String bigText, int eventId, boolean alwaysIsShown) {

		framework().setBigTextClientPushEvent(context, second, contentText, bigContentTitle, bigText, summaryText, eventId, alwaysIsShown);
	}

	/**
	 * To set BigPicture style push notification<br>
	 * The largeBigImageUrl parameter refers to the http url of the image to download<br>
	 *
	 * @param context
	 */
	public static void setBigPictureClientPushEvent(final Context context, final long second , String contentText, String bigContentTitle, String summaryText, String largeBigImageUrl, int eventId, boolean alwaysIsShown) {

		// largeBigImageUrl is downloaded later by the receiver's background thread, not at
		// scheduling time.
		framework().setBigPictureClientPushEvent(context, second, contentText, bigContentTitle, summaryText, largeBigImageUrl, eventId, alwaysIsShown);
	}

	/**
	 * To remove local ClientPush event
	 *
	 * @param context
	 * @param eventId
	 */
	public static void cancelClientPushEvent(Context context, int eventId) {

		framework().cancelClientPushEvent(context, eventId);
	}

	/**
	 * @param context
	 * @param intent
	 */

	public static void onNewIntent(Context context, Intent intent) {

		framework().onNewIntent(context, intent);

	}

	/**
	 * Register your callback to receive the notification actions.<br>
	 *
	 * @param notificationCallback
	 */
	public static void setLiveOpsNotificationCallback(LiveOpsNotificationCallback notificationCallback)
	{
		framework().setLiveOpsNotificationCallback(notificationCallback);
	}

	/**
	 * Register a listener to receive the GCM Registration Id.<br>
	 * <br>
	 *
	 * @param callback ( Owner of callback method)
	 */
	public static void setRegistrationIdEventListener(RegistrationIdEventListener callback) {

		framework().setRegistrationIdEventListener(callback);
	}


}
