/*
 * Connects the app to push messaging and tracks its sessions. Initialization checks Google Play
 * Services and reuses a locally stored GCM registration ID while it matches the current
 * versionCode and is under a week old; otherwise it registers again in the background. The ID is
 * then sent to the backend once an advertising ID is known, and a persisted flag records success.
 * Separate paths schedule local notifications through AlarmManager keyed by eventId, and route
 * notification taps to a deep link or a callback. Session start and end callbacks share static
 * counters and a persisted background timestamp to decide whether a foreground return continues
 * the previous session.
 */
package com.igaworks.liveops.pushservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;
import com.igaworks.liveops.IgawLiveOpsUpdateLog;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.LiveOpsPushTrackingDAO;
import com.igaworks.liveops.dao.PushMsgList;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import bolts.Continuation;
import bolts.Task;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the common framework in its constructor, so session, referral and user-id
 * callbacks from that framework land here. Most session and listener state is static and therefore
 * shared by every instance.
 */
public class PushServiceImpl implements PushServiceInterface, CommonActivityListener, ICommonLiveOpsCallbackListener {

    /**
     * Created lazily, either in initialize or inside the background registration runnable when
     * initialize did not reach it.
     */
    private GoogleCloudMessaging gcm;
    private static final String TAG = "LiveOpsPushService";
    /**
     * Always the first entry of the comma-separated sender list passed to GCM registration.
     */
    public static final String gcmSenderId = "910677924034";
    /**
     * Static, so a listener set through any instance receives every later registration result; it
     * is invoked on the main looper.
     */
    private static RegistrationIdEventListener mRegistrationIdEventListener;
    private CommonFrameworkImpl commonInterface;

    /**
     * Must be set before onNewIntent receives a JSON deep link; when it is null that notification
     * payload is dropped with only a log line.
     */
    public static LiveOpsNotificationCallback notificationCb = null;


    // Timer Variables for Session
    public static long startSessionTime = 0;
    /**
     * Elapsed-realtime timestamp of the last session end that brought the start count to zero; it
     * is kept only as a transient copy.
     */
    protected static long endsessionTime = 0;
    /**
     * Elapsed-realtime moment the app went to background, restored from storage on each start; 0
     * means no background period is pending, so the next outermost start opens a new session.
     */
    protected static long endTimer = 0;
    protected static long endSessionParam = 0;
    /**
     * 3 * 60 * 1000 = 180000 ms. A return from background within this window keeps the same
     * sessionIndex.
     */
    protected static long ContinueSessionMillis = 3 * 60 * 1000; // 3 minutes
    public static int sessionIndex = 0;
    /**
     * Counts onStartSession calls not yet matched by onEndSession, so nested or overlapping
     * start/end pairs count as one session.
     */
    protected static int session_stack_count = 0;
    /**
     * Incremented on each failed login response; the shown code never resets it, so retries stop
     * for good once it reaches 5.
     */
    private static int loginRetryTime = 0;

    /**
     * Created lazily by setTrackingInfo or resume with the first Context seen, then reused by
     * both.
     */
    protected LiveOpsPushTrackingDAO trackingQueue; // offline tracking queue
    private UpdateRegisrationIDTask mUpdateRegisrationIDTask;

    /**
     * Replaced on every networked resume so that at most one registration-ID check is pending.
     */
    private Timer timer;
    /**
     * Delay in ms (30 s) between a resume and the registration-ID comparison task.
     */
    private static final int SET_REGID_TIMER = 30 * 1000;


    /**
     * Package-private, so instances are created elsewhere in this package. Casting to
     * CommonFrameworkImpl assumes the factory returns that concrete type; a different type would
     * throw ClassCastException here.
     */
    PushServiceImpl() {
        commonInterface = (CommonFrameworkImpl) CommonFrameworkFactory.getCommonFramework();
        commonInterface.setCommonLiveOpsCallbackListener(this);

        // The port is fixed at 443, so serverType always evaluates to "Live" and only the log text
        // depends on it.
        int serverPort = 443;
        String serverType = (serverPort == 9000) ? "Staging" : "Live";

        Log.i("LiveOps", "Version: " + IgawLiveOpsUpdateLog.getVersion() + " >> Native Android SDK: " + LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK + " >> " + serverType);
    }

    @Override
    public String getGcmSenderId() {

        return gcmSenderId;
    }

    /**
     * Registers only under the default sender ID. An empty stored ID triggers a fresh GCM
     * registration; a valid one is sent to the backend only if the stored registered flag is still
     * false. Any exception is caught and logged, so a device without Play Services never throws
     * out of this method.
     */
    @Override
    public void initialize(final Context context) {

        try {
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                // Returns "" when no ID is stored, when versionCode changed, or when the one-week
                // expiry passed, so each of those cases falls into the re-registration branch.
                String regid = getRegistrationId(context);
                //If regID is not retrieved from GooglePlay Service or regID is expired
                //Then request gcm registration id
                if (regid.isEmpty()) {
                    final String senderIDList = getGcmSenderId();
                    registerInBackground(context, senderIDList);
                } else {
                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regid, 3);

                    // This flag becomes true only after the backend answers code 0, so an earlier
                    // failed send is retried on every initialize.
                    boolean isRegistedOnServer = LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context);
                    if (isRegistedOnServer == false) {
                        sendRegistrationIdToBackend(context, regid);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", 3);
                    }
                }
            } else {

                Log.i("LiveOps", "No valid Google Play Services found.");

            }
        } catch (Exception e) {

            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does not have required GooglePlay Packages or something is wrong in Manifest File. Details: " + e.getMessage());
        }

        try {
            // Only checks by reflection that the support library class is loadable and logs if it
            // is not; initialization continues either way.
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
        }

    }

    /**
     * Same flow as the single-argument initialize, but registers for the default sender plus the
     * caller's IDs.
     */
    @Override
    public void initialize(final Context context, final String senderIDs) {

        try {
            if (checkPlayServices(context)) {
                gcm = GoogleCloudMessaging.getInstance(context);
                String regid = getRegistrationId(context);

                //If regID is not retrieved from GooglePlay Service or regID is expired
                //Then request gcm registration id
                if (regid.isEmpty()) {
                    // With senderIDs "A,B" the list becomes the default sender followed by ",A,B".
                    // A null senderIDs would append the text "null".
                    final String senderIDList = getGcmSenderId() + "," + senderIDs;
                    registerInBackground(context, senderIDList);
                } else {
                    LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with GCM server alreadly! regId= " + regid, 3);

                    boolean isRegistedOnServer = LiveOpsCommonDAO.getInstance().getRegisteredOnServer(context);
                    if (isRegistedOnServer == false) {
                        sendRegistrationIdToBackend(context, regid);
                    } else {
                        LiveOpsLogger.logging(context, "LiveOps >> PushService", "Register with LiveOps server alreadly!", 3);
                    }
                }
            } else {
                Log.i("LiveOps", "No valid Google Play Services found.");
            }
        } catch (Exception e) {
            Log.e("LiveOps", "GCM Push message function is not supported by this device because your device does not have required GooglePlay Packages or something is wrong in Manifest File.");
        }


        try {
            Class.forName("android.support.v4.content.WakefulBroadcastReceiver");
        } catch (Exception e) {
            Log.e("LiveOps", "Pls include android.support.v4 library");
        }
    }

    /**
     * Each call spawns a new thread that runs the DAO's Add runnable, so records are written off
     * the caller's thread and their order across calls is not guaranteed.
     */
    @Override
    public void setTrackingInfo(final Context context, final String ck, final String sub_ck, final long receivedTimeMs, final String title, final String msg) {

        // offline tracking queue
        if (trackingQueue == null) {
            trackingQueue = new LiveOpsPushTrackingDAO(context);
        }

        Thread trackingThread = new Thread(trackingQueue.new Add(ck, sub_ck, receivedTimeMs, title, msg));
        trackingThread.start();

    }

    /**
     * Runs on every app resume. It flushes the offline tracking queue on a worker thread, clears
     * the stored push message list, sends a parked conversion again, and, only when the network is
     * up, schedules the registration-ID comparison 30 s later.
     */
    @Override
    public void resume(final Context context) {

        try {
            // offline tracking queue
            if (trackingQueue == null) {
                trackingQueue = new LiveOpsPushTrackingDAO(context);
            }
            Thread trackingThread = new Thread(trackingQueue.new Dump(context));
            trackingThread.start();


            PushMsgList.clearPushMsgList(context);

            // a conversion parked after a failed send goes out again
            if (RestoreUpdateConversionDAO.getInstance().needRestore(context))
                LiveOpsUser.updateConversion(context, RestoreUpdateConversionDAO.getInstance().getCK(context), RestoreUpdateConversionDAO.getInstance().getSubCK(context));

            final boolean isNetworkConnected = LiveOpsUtils.isNetworkConnected(context);

            if (isNetworkConnected) {

                // Registration Update
                if (timer != null) {
                    // Cancelling discards the previous pending task, so several resumes within 30
                    // s push the single check back instead of queuing duplicates.
                    timer.cancel();
                }
                timer = new Timer();
                mUpdateRegisrationIDTask = new UpdateRegisrationIDTask(context);
                timer.schedule(mUpdateRegisrationIDTask, SET_REGID_TIMER);
            }


        } catch (Exception e) {
            Log.e("LiveOps", "Error onLiveOps Resume: " + e.getMessage());
            e.printStackTrace();
        }


    }

    /**
     * Reports its result through listener.onEnableService, always posted to the main looper. It
     * answers false without a network call when there is no logged-in user, no advertising ID, or
     * a changed advertising ID. Otherwise the backend response decides: code 0 or 8 gives true;
     * any other code, an exception or an unparsable body gives false.
     */
    @Override
    public void enableService(final Context context, final boolean enable, final LiveOpsGCMPushEnableEventListener listener) {
        final LiveOpsUser targetUser = LiveOpsUser.getLiveOpsUser();

        if (targetUser == null) {
            Log.d("LiveOps", "enableService failed because LiveOpsUser is null.");
            Handler mainHandler = new Handler(context.getMainLooper());
            try {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) listener.onEnableService(false);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        } else {
            // The stored advertising ID is reconciled with the one held by the core ID store
            // before any request is made.
            String google_ad_id_ = LiveOpsCommonDAO.getInstance().getAdid(context);
            String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

            // First-time case: nothing stored locally but the core store has an ID, so it is
            // adopted and persisted.
            if (google_ad_id_.equals("") && !update_google_ad_id.equals("")) {
                google_ad_id_ = update_google_ad_id;
                LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
            }

            // Neither store has an advertising ID yet, so the request cannot be made.
            if (google_ad_id_.equals("") && update_google_ad_id.equals("")) {
                Log.d("LiveOps", "enableService failed because adid is not avaialbe");

                Handler mainHandler = new Handler(context.getMainLooper());
                try {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) listener.onEnableService(false);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Both IDs exist but differ. The backend is told to move data to the new ID, and this
            // call reports false so the caller can retry once the update has landed.
            if (!google_ad_id_.equals("") && !update_google_ad_id.equals("") && !google_ad_id_.equals(update_google_ad_id)) {
                Log.d("LiveOps", "enableService failed because user changed adid");

                BackendRequestManager.getBackendRequestManager().updateAdId(context, google_ad_id_, update_google_ad_id, null);

                Handler mainHandler = new Handler(context.getMainLooper());
                try {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) listener.onEnableService(false);

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }


            final String google_ad_id = google_ad_id_;

            BackendRequestManager mgr = BackendRequestManager.getBackendRequestManager();
            // The callback runs on whatever thread BackendRequestManager uses, which is why every
            // listener call below goes through a main-looper Handler.
            mgr.enableUserPushService(context, google_ad_id, enable, new ILiveOpsHTTPSCallback() {
                @Override
                public void callback(String responseString, Exception excpt) {
                    if (excpt != null) {
                        Log.e("PushService", "! Exception raised : " + excpt.getMessage());
                        Handler mainHandler = new Handler(context.getMainLooper());


                        try {
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (listener != null)
                                        listener.onEnableService(false);
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            JSONObject resultJson = new JSONObject(responseString);
                            // getInt throws JSONException when "code" is missing or not numeric,
                            // and that lands in the catch below, which reports false.
                            final int resultcode = resultJson.getInt("code");

                            if (resultcode == 0) {
                                // Log text only; no enable state is stored locally by this method.
                                LiveOpsLogger.logging(context, "LiveOps", "LiveOps>> GCM PushService isGcmEnable State Variable Update: From " + !enable + " to " + enable, 3);
                                Handler mainHandler = new Handler(context.getMainLooper());
                                try {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (listener != null)
                                                listener.onEnableService(true);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                Handler mainHandler = new Handler(context.getMainLooper());
                                try {
                                    mainHandler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            // Registration doesn't exist on server always return TRUE.
                                            if (resultcode == 8) {
                                                Log.d("LiveOpsPushService", "Expecting Enable value = " + enable + ". Return Code:" + resultcode + ". Registration doesn't exist on server.");
                                                if (listener != null)
                                                    listener.onEnableService(true);
                                            } else {
                                                Log.d("LiveOpsPushService", "! Failed to enableUserPushService >> Return Code:" + resultcode);
                                                if (listener != null)
                                                    listener.onEnableService(false);
                                            }

                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            Handler mainHandler = new Handler(context.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.onEnableService(false);
                                    }
                                });

                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Schedules a local broadcast with the CLIENT_PUSH_RECEIVE action, carrying style 0 and the
     * given text. The alarm uses wall-clock time, so second = 60 fires about 60000 ms from now,
     * and second = 0 fires immediately.
     */
    @Override
    public void setNormalClientPushEvent(Context ctx, long second,
                                         String contentText, int eventId, boolean alwaysIsShown) {
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
            return;
        }

        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
        alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
        alarmIntent.putExtra("contentText", contentText);
        alarmIntent.putExtra("eventId", eventId);
        alarmIntent.putExtra("style", LiveOpsPushService.NORMAL_STYLE);

        // eventId is the PendingIntent request code, so together with FLAG_CANCEL_CURRENT a later
        // call with the same eventId replaces the earlier pending alarm instead of adding a second
        // one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, plain set() may be batched and delivered late, so setExact keeps the
        // requested time; older releases treat set() as exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        }

    }

    /**
     * Like setNormalClientPushEvent, but adds big-text fields and style 1 so the receiver can
     * build an expanded text notification; the same eventId replaces a pending alarm.
     */
    @Override
    public void setBigTextClientPushEvent(Context ctx, long second,
                                          String contentText, String bigContentTitle, String bigText, String summaryText, int eventId, boolean alwaysIsShown) {
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
            return;
        }
        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
        alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
        alarmIntent.putExtra("contentText", contentText);
        alarmIntent.putExtra("eventId", eventId);
        alarmIntent.putExtra("bigContentTitle", bigContentTitle);
        alarmIntent.putExtra("bigText", bigText);
        alarmIntent.putExtra("summaryText", summaryText);
        alarmIntent.putExtra("style", LiveOpsPushService.BIG_TEXT_STYLE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        }

    }

    /**
     * Like setNormalClientPushEvent, but adds a picture URL and style 2; the picture is not
     * fetched here, only passed along in the intent.
     */
    @Override
    public void setBigPictureClientPushEvent(Context ctx, long second,
                                             String contentText, String bigContentTitle, String summaryText, String bigPictureUrl, int eventId, boolean alwaysIsShown) {
        if (second < 0) {
            Log.e("IgawLiveOps", "Wrong input parameters! Second parmeter must be positive integer.");
            return;
        }
        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");
        alarmIntent.putExtra("alwaysIsShown", alwaysIsShown);
        alarmIntent.putExtra("contentText", contentText);
        alarmIntent.putExtra("eventId", eventId);
        alarmIntent.putExtra("bigContentTitle", bigContentTitle);
        alarmIntent.putExtra("summaryText", summaryText);
        alarmIntent.putExtra("bigPictureUrl", bigPictureUrl);
        alarmIntent.putExtra("style", LiveOpsPushService.BIG_PICTURE_STYLE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx,
                eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * second, pendingIntent);
        }

    }

    /**
     * PendingIntent matching ignores extras, so an intent with the same action and eventId request
     * code identifies the alarm set by any of the three schedule methods; an unknown eventId
     * cancels nothing.
     */
    @Override
    public void cancelClientPushEvent(Context ctx, int eventId) {
        Intent alarmIntent = new Intent("com.igaworks.liveops.pushservice.CLIENT_PUSH_RECEIVE");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, eventId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Stored statically, so the latest call wins across all instances.
     */
    @Override
    public void setLiveOpsNotificationCallback(
            LiveOpsNotificationCallback cb) {
        notificationCb = cb;
    }

    /**
     * deepLinkUrl takes priority over deepLinkStr. A URL that is not http(s) is launched as a
     * BROWSABLE VIEW intent, so custom schemes resolve to apps; an http(s) URL gets a plain VIEW
     * intent. Only when no URL is present is deepLinkStr parsed as JSON and passed to the
     * notification callback on the main thread.
     */
    @Override
    public void onNewIntent(Context ctx, final Intent intent) {
        String deepLinkStr = intent.getStringExtra("com.igaworks.liveops.deepLink");
        String deepLinkUrl = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");

        try {
            if (deepLinkUrl != null && !deepLinkUrl.equals("")) {
                if (!deepLinkUrl.startsWith("http://") && !deepLinkUrl.startsWith("https://")) {
                    try {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("com.igaworks.liveops.PushServiceImpl", e.getMessage());
                    }
                } else {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(deepLinkUrl));
                        ctx.startActivity(i);
                    } catch (Exception e) {
                        Log.e("com.igaworks.liveops.PushServiceImpl", e.getMessage());
                    }
                }
            } else if (deepLinkStr != null && !deepLinkStr.equals("")) {
                try {
                    final JSONObject _json = new JSONObject(deepLinkStr);

                    // Parsing has already succeeded at this point, but without a callback the
                    // payload is discarded.
                    if (PushServiceImpl.notificationCb == null) {
                        Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent",
                                "IgawLiveOps.setLiveOpsNotificationCallback must be not null and called before onNewIntent() !");
                        return;
                    }

                    Handler mainHandler = new Handler(ctx.getMainLooper());
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            PushServiceImpl.notificationCb.onPushReceived(_json);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Log.e("com.igaworks.liveops.pushservice.PushServiceImpl.onNewIntent", e.getMessage());
        }

    }

    /**
     * Expects a body like {"Result":true,"Data":"{\"referralKey\":12,\"subreferralKey\":\"3\"}"}.
     * That example ends in updateConversion(context, 12, 3) about 3 s later on the network
     * executor. A missing Data or a false Result does nothing, and a missing referralKey throws
     * into the outer catch.
     */
    @Override
    public void onGetReferralResponse(final Context context, String result) {
        try {
            long subreferralKey = -1;
            if (result == null) {
                Log.e("LiveOps", "LiveOpsTracer, responseResult null Error");
                return;
            } else {
                Log.d("LiveOps", "LiveOpsTracer, getReferral response String : " + result);
                JSONObject jsonObject = new JSONObject(result);
                boolean isSuccess = jsonObject.getBoolean("Result");
                if (isSuccess && !jsonObject.isNull("Data")) {
                    // getString returns the JSON text whether Data arrives as a nested object or
                    // as an escaped string, so the re-parse below handles both shapes.
                    String dataInfo = jsonObject.getString("Data");
                    JSONObject dataObject = new JSONObject(dataInfo);
                    long referralKey = dataObject.getLong("referralKey");

                    if (dataObject.has("subreferralKey")) {
                        String string = dataObject.getString("subreferralKey");
                        try {
                            // Parsed as an int; a non-numeric or out-of-range value leaves
                            // subreferralKey at -1.
                            subreferralKey = Integer.parseInt(string);
                        } catch (Exception e) {
                        }
                        Log.d("LiveOps", "LiveOpsTracer, callbackReferrerADBrix > subreferralKey : " + subreferralKey);
                    }

                    final long _ref = referralKey;
                    final long _subRef = subreferralKey;

                    Task.delay(3000).continueWith(new Continuation<Void, Void>() {

                        @Override
                        public Void then(Task<Void> task) throws Exception {

                            LiveOpsUser.updateConversion(context, _ref, _subRef);

                            return null;
                        }
                    }, InternalAction.NETWORK_EXECUTOR);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Activity callbacks from the common framework are ignored here.
     */
    @Override
    public void onActivityCalled(Context context, String group,
                                 String activityName, RequestParameter parameter) {

    }

    /**
     * Restores the persisted index, start time and background time first, so a new process
     * continues the numbering. Only the outermost start, when the stack count is 0, decides
     * between a new and a continued session. Example: endTimer = 100000 and now = 250000 gives
     * 150000 ≤ 180000, so the session continues; at now = 300000 the gap is 200000, so
     * sessionIndex is incremented. A background time later than now (the uptime clock restarted
     * with the device) also starts a new session.
     */
    @Override
    public void onStartSession(final Context context, RequestParameter parameter, boolean sessionContinue) {

        LiveOpsLogger.logging(context, "LiveOps", "Start session... ", 2, true);
        LiveOpsReceiver.isAppForeground = true;

        // restore saved session state
        endTimer = LiveOpsCommonDAO.getInstance().getBackgroundTime(context);
        sessionIndex = LiveOpsCommonDAO.getInstance().getSessionIndex(context);
        startSessionTime = LiveOpsCommonDAO.getInstance().getStartSessionTime(context);
        // Four or more starts without matching ends are treated as unbalanced calls. Resetting the
        // count, endTimer and index forces a fresh session numbered from 1.
        if (session_stack_count >= 4) {
            Log.i("LiveOps", "Call startSession() continuously without endSessionn()");
            session_stack_count = 0;
            endTimer = 0;
            sessionIndex = 0;
        }
        if (session_stack_count == 0) {
            if (endTimer > 0) {
                long background_time = SystemClock.elapsedRealtime() - endTimer;

                if (background_time >= 0 && background_time <= ContinueSessionMillis) {
                    LiveOpsLogger.logging(context, "LiveOps", "Session continues >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);

                } else {
                    startSessionTime = SystemClock.elapsedRealtime();
                    sessionIndex++;
                    // Wraps back to 1 so the counter never reaches the int maximum.
                    if (sessionIndex == Integer.MAX_VALUE) // sessionIndex 값 초과시 반환
                        sessionIndex = 1;

                    LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);

                }
            } else {
                // No background time is recorded, as on a first launch or when the last end was
                // not outermost, so a new session always starts.
                startSessionTime = SystemClock.elapsedRealtime();
                sessionIndex++;

                LiveOpsLogger.logging(context, "LiveOps", "New session >> Index: " + sessionIndex + " At: " + startSessionTime, 2, true);
            }
        }
        // Cleared so the same background period cannot be counted again by a later start, then the
        // state is persisted below.
        endTimer = 0;
        session_stack_count++;
        // preference에 정보 저장
        LiveOpsCommonDAO.getInstance().setSessionTrackingInfo(context, sessionIndex, startSessionTime, endTimer);
    }

    /**
     * Decrements the start count without going below zero. Only the end that brings it to zero
     * records the background timestamp that the next start compares against; inner ends store 0.
     */
    @Override
    public void onEndSession(final Context context) {
        LiveOpsLogger.logging(context, "LiveOps", "End session... ", 2, true);
        LiveOpsReceiver.isAppForeground = false;

        endsessionTime = SystemClock.elapsedRealtime();

        if (session_stack_count > 0) {
            session_stack_count--;
        }

        if (session_stack_count == 0) {
            endTimer = endsessionTime;

            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, endTimer);

        } else {
            endTimer = 0;
            LiveOpsCommonDAO.getInstance().setBackgroundTime(context, endTimer);
        }
    }

    /**
     * Persists the user id synchronously, then, on the network executor, logs in only if no user
     * session exists yet. The listener re-issues the login on failure; with the counter starting
     * at 0 that is at most five attempts, the initial one plus four retries.
     */
    @Override
    public void OnCommonSetUsn(final Context context, final String usn) {
        LiveOpsCommonDAO.getInstance().setUserId(context, usn);

        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                LiveOpsUser temp = LiveOpsUser.getLiveOpsUser();
                if (temp == null) {

                    Log.d("LiveOps", "OnsetUsn: LiveOps User Login");
                    ConnectionEventListener listener = new ConnectionEventListener() {

                        @Override
                        public void onConnectionResponse(boolean result) {
                            if (!result) {
                                loginRetryTime++;
                                if (loginRetryTime < 5) {
                                    Log.d("LiveOps", "OnSetUsn: Retry to login >> Count = " + loginRetryTime);
                                    // Passes this same listener, so each failed retry comes back
                                    // here and increments the shared counter.
                                    LiveOpsUser.login(context, usn, this);
                                }
                            }
                        }
                    };


                    LiveOpsUser.login(context, usn, listener);
                }
            }
        });

    }


    // PushService
    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private boolean checkPlayServices(Context context) {
        // Any non-SUCCESS code, including missing, outdated or disabled services, counts as
        // unavailable; no resolution dialog is shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final Context context, final String senderIDList) {

        // gcm.register blocks on network I/O, so it runs on the network executor. The runnable
        // keeps its own try/catch because an exception would otherwise go to the executor and the
        // caller would never hear of it.
        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    Handler handler = new Handler(context.getMainLooper());

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    Log.i("LiveOps", "Start to request to GCM server to get registration id ...");
                    final String		regid = gcm.register(senderIDList);
                    Log.i("LiveOps", "Get registration id successfully. Registration is " + regid);

                    if (regid != null) {
                        if (!regid.equals("")) {

									/* Update to server */
                            LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, false);

                            // The ID is stored locally before the backend send, and the registered
                            // flag was just set false. If the send fails, the next initialize
                            // finds a valid local ID with an unset flag and resends it instead of
                            // re-registering with GCM.
                            storeRegistrationId(context, regid);

                            sendRegistrationIdToBackend(context, regid);

									/* Call registration callback method */
                            try {

                                // The handler was built on the main looper at the start of the
                                // runnable, so the listener is called on the UI thread.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mRegistrationIdEventListener != null)
                                            mRegistrationIdEventListener.onReceiveRegistrationId(regid);
                                    }
                                });


                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e("LiveOps", "mRegistrationIdEventListener Error: " + e.getMessage());
                            }

                        } else {
                            Log.d("LiveOps", "Registration is empty. Try again later.");
                        }
                    } else {
                        Log.d("LiveOps", "Registration is null. Try again later.");
                    }
                }
                catch (Exception e) {
                    Log.e("LiveOps", "registerInBackground Error: " + e.getMessage());
                }
            }
        });


    }

    /**
     * A NameNotFoundException for the app's own package is rethrown unchecked;
     * registerInBackground and the backend callback catch it only via their broad exception
     * handlers.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stamps the current versionCode and an expiry one week ahead, 1000*3600*24*7 = 604800000 ms.
     * Because it runs again after a code-0 backend reply, that reply restarts the week.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        Log.i("LiveOps", "Store Registration ID in local storage");
        LiveOpsCommonDAO.getInstance().setAppVersion(context, appVersion);
        LiveOpsCommonDAO.getInstance().setGCMRegistrationId(context, regId);

        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        LiveOpsCommonDAO.getInstance().setExpirationTime(context, expirationTime);

    }

    /**
     * Returns the stored GCM ID only while it matches the current versionCode and has not expired;
     * otherwise it returns "". The stored ID itself is left in place.
     */
    @Override
    public String getRegistrationId(final Context context) {

        String registrationId = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
        if (registrationId.isEmpty()) {

            Log.i(TAG, "Registration not found.");
            registrationId = "";
            return registrationId;
        }

        int registeredVersion = LiveOpsCommonDAO.getInstance().getAppVersion(context);
        int currentVersion = getAppVersion(context);

        if ((registeredVersion != currentVersion) || isRegistrationExpired(context)) {
            Log.i(TAG, "App version changed or RegistrationId on server expired");

            // Writes the registered flag straight into shared preferences rather than through
            // LiveOpsCommonDAO.
            SharedPreferences commonLiveOpsSP = context.getSharedPreferences("Igaworks_Liveops_Common_SharePrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = commonLiveOpsSP.edit();
            editor.putBoolean("IsRegisteredOnLiveOps", false);
            editor.commit();

            registrationId = "";
        }

        return registrationId;
    }

    /**
     * Register the gcm registration id with the liveops server
     *
     * @param context
     * @param regId
     */
    @Override
    public void sendRegistrationIdToBackend(final Context context, final String regId) {

        // Requires an advertising ID. The send is skipped when the stored and core IDs differ,
        // which starts an ID update first, or when both are empty. In each skip the registered
        // flag stays unset, so a later initialize or resume retries.
        DeviceIDManger DidMgr = DeviceIDManger.getInstance(context);
        final String puid = DidMgr.getAESPuid(context);
        String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
        String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

        // Returns without sending so the registration is not attached to the outdated advertising
        // ID while the server moves to the new one.
        if (!google_ad_id.equals(update_google_ad_id) && !google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            BackendRequestManager.getBackendRequestManager().updateAdId(context, google_ad_id, update_google_ad_id, null);
            Log.i("LiveOps", "sendRegistrationIdToBackend fail because of updating adid. Retry later ");
            return;
        }

        // Same first-time adoption as in enableService: an empty local ID is replaced by the core
        // store's ID and persisted.
        if (google_ad_id.equals("") && !update_google_ad_id.equals("")) {
            google_ad_id = update_google_ad_id;
            LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
        }


        if (google_ad_id.equals("") && update_google_ad_id.equals("")) {
            Log.i("LiveOps", "sendRegistrationIdToBackend: waiting for adid... Retry to send registrationID later ");
            return;
        }


        if (google_ad_id == null || google_ad_id.equals("")) {
            return;
        }

        final String _adid = google_ad_id;

        // The request is delayed 3 s and runs on the network executor, so this method returns
        // before the backend is contacted.
        Task.delay(3000).continueWith(new Continuation<Void, Void>() {

            @Override
            public Void then(Task<Void> task) throws Exception {
                BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

                sharedInstance.updateRegistration(context, puid, _adid, regId, new ILiveOpsHTTPSCallback() {

                    @Override
                    public void callback(String responseString, Exception excpt) {
                        if (excpt != null || responseString == null) {
                            Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later");
                        } else {
                            try {
                                JSONObject resultJson = new JSONObject(responseString);
                                // Only code 0 marks the ID as registered and refreshes its stored
                                // version and expiry; any other code leaves the flag false so the
                                // next initialize resends.
                                if (resultJson.getInt("code") == 0) {
                                    storeRegistrationId(context, regId);
                                    LiveOpsCommonDAO.getInstance().setRegisteredOnServer(context, true);
                                    Log.i("LiveOps", "Successfully registered with LiveOps server: regId = " + regId);

                                }
                            } catch (JSONException e) {
                                Log.i("LiveOps", "Fail to send registration Id to LiveOps Server. SDK will try again later. Error: " + e.getMessage());
                                e.printStackTrace();
                            }
                        }


                    }
                });

                return null;
            }
        }, InternalAction.NETWORK_EXECUTOR);

    }

    /**
     * Strictly greater-than, so the ID is still valid at the exact expiry millisecond.
     */
    private boolean isRegistrationExpired(Context context) {
        long expirationTime = LiveOpsCommonDAO.getInstance().getExpirationTime(context);

        if (System.currentTimeMillis() > expirationTime) {
            return true;
        }

        return false;
    }

    // one week
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;


    /**
     * Stored statically and read only when a fresh GCM registration succeeds; a listener set
     * afterwards misses an ID that was already registered.
     */
    @Override
    public void setRegistrationIdEventListener(
            RegistrationIdEventListener listener) {
        mRegistrationIdEventListener = listener;
    }


    /**
     * A TimerTask run on the Timer's background thread 30 s after a networked resume. It holds the
     * Context passed to resume until it runs or is cancelled.
     */
    class UpdateRegisrationIDTask extends TimerTask {
        Context context;

        public UpdateRegisrationIDTask(Context context) {
            this.context = context;
        }

        @Override
        public void run() {

            try {
                String liveopsRegID = LiveOpsCommonDAO.getInstance().getGCMRegistrationId(context);
                String latestRegID = LiveOpsCommonDAO.getInstance().get3rdGCMRegistrationId(context);
                // Sends only when the ID from get3rdGCMRegistrationId is non-empty and differs
                // from the stored one. The stored ID is replaced only if the backend then answers
                // code 0, so a failed send repeats on the next resume.
                if (!latestRegID.equals(liveopsRegID) && !latestRegID.equals("")) {

                    Log.i("LiveOps", "Send latest registration to LiveOps Server");

                    sendRegistrationIdToBackend(context, latestRegID);
                }
            } catch (Exception e) {
                // All failures, including storage errors and adid-related skips that throw, are
                // logged and swallowed so the Timer thread survives.
                Log.e("IGAW_QA", "UpdateRegisrationIDTask Error: " + e.getMessage());
            }
        }
    }


}
