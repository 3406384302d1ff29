/*
 * Sends JSON request bodies to fixed HTTPS endpoints and returns each outcome to an
 * ILiveOpsHTTPSCallback. Every public method builds a body or takes one from the caller,
 * serializes it to a string, and passes it to one of two private helpers. Each helper starts a new
 * daemon HttpUrlConnectionForLiveOps thread for every request, so the methods return before any
 * response arrives. Most user methods first read the app key from the manifest meta-data and add
 * it to the body. updateAdId and getPopupInfo supply their own callbacks: these read the reply's
 * integer "code" (0 means success), write results through LiveOpsCommonDAO and then notify a
 * listener. The shared state is a lazily created singleton and a static flag that allows only one
 * popup request at a time.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.livepopup.PopUpHandler;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;


import org.json.JSONObject;

public class BackendRequestManager extends LiveOpsNetConfiguration{
    /**
     * Null until the first call to getBackendRequestManager, which creates the instance. Every
     * later call returns that same object.
     */
    private static BackendRequestManager sharedInstance = null;

    /**
     * Private so that the static accessor below is the only way to get an instance.
     */
    private BackendRequestManager() {
        super();
    }

    public static BackendRequestManager getBackendRequestManager() {
        // The instance is created on the first call. Later calls skip creation and return the
        // stored object.
        if (sharedInstance == null) sharedInstance = new BackendRequestManager();
        return sharedInstance;
    }

    /**
     * Used by the collection calls, enableUserPushService and getPopupInfo. The URL already
     * carries the port, and the thread gets the endpoint, body and callback through its
     * four-argument constructor. If an exception occurs while the thread is built or started, it
     * is logged and swallowed, so this code never invokes the callback for that request.
     */
    private void startRequestThread(Context cntx, int port, String msg, ILiveOpsHTTPSCallback response,
                                           String hostEndPoint){
        try {
            // After start, a running thread stays alive no matter what kind of reference points to
            // it here.
            Thread requestThread = new HttpUrlConnectionForLiveOps(cntx, hostEndPoint, msg, response);
            // A daemon thread does not keep the JVM alive, so a pending request cannot block
            // process exit.
            requestThread.setDaemon(true);
            // The request runs asynchronously, so this method returns at once and the result
            // arrives only through the callback.
            requestThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "CollectionRequestManager Thread Error:"+e.getMessage());
        }
    }

    /**
     * Same as startRequestThread except the thread gets a trailing false constructor
     * argument. login, updateRegistration, saveUser, updateConversion and updateAdId use this
     * variant.
     */
    private void startRequestThreadCBInBackground(Context cntx, int port, String msg, ILiveOpsHTTPSCallback response,
                                           String hostEndPoint){
        try {
            Thread requestThread = new HttpUrlConnectionForLiveOps(cntx, hostEndPoint, msg, response, false);
            requestThread.setDaemon(true);
            requestThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LiveOps", "CollectionRequestManager Thread Error:"+e.getMessage());
        }
    }

    /**
     * The collection methods send msg exactly as given and add nothing to it, not even the app
     * key. The caller must supply the complete JSON body. Each of these methods differs only in
     * the endpoint path.
     */
    public void createCollection(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        startRequestThread(cntx, BACKEND_PORT, msg, response, CREATE_COLLECTIONS);
    }

    public void removeCollection(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        startRequestThread(cntx, BACKEND_PORT, msg, response, REMOVE_COLLECTIONS);
    }

    public void createRowCollection(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        startRequestThread(cntx, BACKEND_PORT, msg, response, CREATE_ROW_COLLECTIONS);
    }

    public void countCollection(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        startRequestThread(cntx, BACKEND_PORT, msg, response, COLLECTION_COUNT);
    }

    public void getCollectionRow(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        startRequestThread(cntx, BACKEND_PORT, msg, response, GET_COLLECTION_ROW);
    }

    public void delCollectionRow(Context cntx, String msg, ILiveOpsHTTPSCallback response){
        // Row deletion is sent to the batch path, and the caller's body is forwarded unchanged.
        startRequestThread(cntx, BACKEND_PORT, msg, response, DELETE_COLLECTION_ROW);
    }

    public void updateCollectionRow(Context cntx, String msg, ILiveOpsHTTPSCallback response) {
        startRequestThread(cntx, BACKEND_PORT, msg, response, UPDATE_COLLECTION_ROW);
    }

    /**
     * Reads the app key, builds a body with appKey, an optional puid, adid, userId and deviceType,
     * and sends it through the background variant. A missing key or missing meta-data throws
     * instead of reaching the callback.
     */
    public void login(Context cntx, String puid, String adid, String userId, ILiveOpsHTTPSCallback response) {
        JSONObject msg = new JSONObject();

        String appKey ="";

        try {
            // GET_META_DATA is needed for ai.metaData to be filled in; without this flag metaData
            // is null and the check below would always throw.
            ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

            // The first key takes precedence, and the second is only a fallback. If both are
            // declared, the first key's value is used.
            if (ai.metaData.containsKey("adbrix_app_key")) {
                // Bundle.get returns an Object, because the manifest can store a numeric value as
                // an Integer. String.valueOf turns, for example, 12345 into "12345".
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            // Every lookup failure, including an unknown package name, becomes an unchecked
            // RuntimeException that reaches the caller. The response callback is not called.
            e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        // This can only be true when the key exists with an empty value. In that case the method
        // logs, sends nothing and never calls the callback.
        if ( appKey.equals("") ) {
            Log.e("LiveOps", "Login exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                    "please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            msg.put("appKey", appKey);
            // When puid is null or empty it is left out, so the server sees no field rather than
            // an empty string.
            if(puid != null && !puid.equals("")) {
                msg.put("puid", puid);
            }
            // org.json removes a key when put is given null, so a null adid or userId is simply
            // absent from the body.
            msg.put("adid", adid);
            msg.put("userId", userId);
            msg.put("deviceType", "Android");
        } catch (Exception e) {
            // If building the body fails, the error is only logged, and the request below still
            // goes out with whatever fields were added.
            Log.e("LiveOps", "! Error on login: " + e.getMessage());
        }

        startRequestThreadCBInBackground(cntx, BACKEND_PORT, msg.toString(), response, LOGIN_USERS);
    }

    /**
     * Uses the same app-key lookup and the same failure rules as login. Unlike login, the body's
     * "puid" field carries the adid argument.
     */
    public void enableUserPushService(Context cntx, String adid, Boolean enable, ILiveOpsHTTPSCallback response) {
        JSONObject msg = new JSONObject();

        String appKey ="";

        try {
            ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

            if (ai.metaData.containsKey("adbrix_app_key")) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if ( appKey.equals("") ) {
            Log.e("LiveOps", "enableUserPushService exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                    "please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            msg.put("appKey", appKey);
            msg.put("puid", adid);
            // A null Boolean removes the key instead of sending false.
            msg.put("enable", enable);
            // The session id is read at call time, so the request carries whatever session is
            // current when this method runs.
            msg.put("sessionId", LiveOpsUser.getSessionId());
            // The request is sent inside the try block. If any earlier put throws, nothing is sent
            // and the callback is never called.
            startRequestThread(cntx, BACKEND_PORT, msg.toString(), response, ENABLE_PUSH_SERVICE_USERS);
        } catch (Exception e) {
            Log.e("Backend", "! Error on enableUserPushService: " + e.getMessage());
        }
    }

    /**
     * Uses the same app-key lookup as login. The body carries both identifiers, the registration
     * id, the session id and, when one is stored, the saved user id.
     */
    public void updateRegistration(Context cntx, String puid, String adid, String registrationId, ILiveOpsHTTPSCallback response) {
        JSONObject msg = new JSONObject();

        String appKey ="";

        try {
            ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

            if (ai.metaData.containsKey("adbrix_app_key")) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if ( appKey.equals("") ) {
            Log.e("LiveOps", "updateRegistration exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                    "please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            msg.put("appKey", appKey);

            msg.put("puid", puid);
            msg.put("adid", adid);

            // The user id comes from local storage, not from the arguments.
            String tempId = LiveOpsCommonDAO.getInstance().getUserId(cntx);
            // userId is added only when the stored value is non-empty. A null stored value would
            // throw here, and the catch below would then cancel the request.
            if (! tempId.equals("")) {
                msg.put("userId", tempId);
            }

            msg.put("registrationId", registrationId);

            msg.put("sessionId", LiveOpsUser.getSessionId());

            // The request is sent inside the try block, so any earlier failure means no request
            // and no callback.
            startRequestThreadCBInBackground(cntx, BACKEND_PORT, msg.toString(), response, UPDATE_REGISTRATION_USERS);
        } catch (Exception e) {
            Log.e("Backend", "! Error on updateRegistration: " + e.getMessage());
        }
    }

    /**
     * Sends the caller's attributes for the user named by adid, with the usual app-key lookup run
     * first.
     */
    public void saveUser(Context cntx, String adid, JSONObject jsonObj, ILiveOpsHTTPSCallback response) {
        String appKey ="";
        try {
            ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

            if (ai.metaData.containsKey("adbrix_app_key")) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if ( appKey.equals("") ) {
            Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                    "please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            JSONObject msg = new JSONObject();
            msg.put("appKey", appKey);
            msg.put("puid", adid);
            // The attributes go in as a nested JSON object, not as a string. A null jsonObj
            // removes the key.
            msg.put("attrs", jsonObj);
            msg.put("sessionId", LiveOpsUser.getSessionId());
            startRequestThreadCBInBackground(cntx, BACKEND_PORT, msg.toString(), response, SAVE_USERS);
        } catch (Exception e) {
            Log.e("LiveOps", "! Error on saveUser: " + e.getMessage());
        }
    }

    /**
     * The app key comes from the caller rather than the manifest, so this method never throws for
     * missing meta-data and does not check for an empty key.
     */
    public void updateConversion(Context cntx, String appKey, String puid, String adid, String userId, long ck, long sub_ck, ILiveOpsHTTPSCallback response) {
        try {
            JSONObject msg = new JSONObject();

            msg.put("appKey", appKey);
            // puid, adid and userId are each optional: a null or empty value leaves the key out.
            if(puid != null && !puid.equals("")) {
                msg.put("puid", puid);
            }

            if(adid != null && !adid.equals("")) {
                msg.put("adid", adid);
            }

            if(userId != null && !userId.equals("")) {
                msg.put("userId", userId);
            }

            // ck and sub_ck are always sent as numbers, including 0.
            msg.put("ck", ck);
            msg.put("sub_ck", sub_ck);

            startRequestThreadCBInBackground(cntx, BACKEND_PORT, msg.toString(), response, USER_UPDATE_CONVERSION);
        } catch (Exception e) {
            Log.e("LiveOps", "! Error on updateConversion: " + e.getMessage());
        }
    }

    /**
     * The parameters are final because the anonymous callback below captures them. The server
     * reply is turned into one boolean for eventListener, and only a reply with code 0 stores the
     * new adid and reports true.
     */
    public void updateAdId(final Context cntx, final String old_adid, final String new_adid, final ConnectionEventListener eventListener) {
        String appKey ="";
        try {
            ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

            if (ai.metaData.containsKey("adbrix_app_key")) {
                appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
            } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
            } else {
                throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'. ");
            }
        } catch (Exception e) {
            e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
        }

        if ( appKey.equals("") ) {
            Log.e("LiveOps", "saveUser exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                    "please check a menifest file and add 'igaworks_app_key'.");
            return;
        }

        try {
            JSONObject msg = new JSONObject();
            msg.put("appKey", appKey);
            msg.put("old", old_adid);
            msg.put("new", new_adid);

            ILiveOpsHTTPSCallback updateAdId = new ILiveOpsHTTPSCallback() {
                @Override
                public void callback(String responseString, Exception excpt) {
                    // A transport exception always ends with the listener being told false.
                    if (excpt != null) {	// error
                        try {
                            Log.e("LiveOps", "!Error on updateAdId. >> " + excpt.getMessage());
                            if (eventListener != null) {
                                eventListener.onConnectionResponse(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace(); Log.e("LiveOps", "Error: " + e.getMessage());
                            if (eventListener != null) {
                                eventListener.onConnectionResponse(false);
                            }
                        }
                    }
                    else {
                        try {
                            // A null reply and an empty reply both count as failure.
                            if (responseString == null) {
                                Log.e("LiveOps", "!Error on updateAdId.");
                                if (eventListener != null) {
                                    eventListener.onConnectionResponse(false);
                                }
                            } else if (responseString.equals("")) {
                                if (eventListener != null) {
                                    eventListener.onConnectionResponse(false);
                                }
                                Log.e("LiveOps", "!Error on updateAdId.");
                            } else {
                                // A reply that is not JSON, or that has no integer "code", throws.
                                // The catch below turns that into false.
                                JSONObject result = new JSONObject(responseString);

                                int code = result.getInt("code");

                                // Any nonzero code is a failure. For example, code 1 reports false
                                // and leaves the stored adid as it was.
                                if (code != 0) {
                                    Log.e("LiveOps", "Fail to update AdId! Result code: " + code);
                                    if (eventListener != null) {
                                        eventListener.onConnectionResponse(false);
                                    }
                                } else {
                                    // The stored adid is replaced only after the server confirms,
                                    // so local state changes only on success.
                                    LiveOpsCommonDAO.getInstance().setAdid(cntx, new_adid);
                                    Log.i("LiveOps", "Successfully update google adid");
                                    if (eventListener != null) {
                                        eventListener.onConnectionResponse(true);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(); Log.e("LiveOps", "Error: " + e.getMessage());
                            if (eventListener != null) {
                                eventListener.onConnectionResponse(false);
                            }
                        }
                    }
                }
            };

            // The background variant carries this wrapper callback, so the caller learns the
            // result only through eventListener.
            startRequestThreadCBInBackground(cntx, BACKEND_PORT, msg.toString(), updateAdId, UPDATE_ADID);
        } catch (Exception e) {
            // If building the body fails, the listener is told false at once on the calling
            // thread.
            Log.e("LiveOps", "!Error on updateAdId.");
            if (eventListener != null) {
                eventListener.onConnectionResponse(false);
            }
        }
    }

    /**
     * True while a popup request is in flight. It is cleared inside popupListener, on both its
     * success and its failure paths, and when the request cannot be built for want of an app key.
     */
    public static volatile boolean onGetPopUpSpacesInfo = false;
    public synchronized void getPopupInfo(final Context cntx, final LiveOpsPopupResourceEventListener cb) {
        // A second call while a request is in flight only logs. Its cb is never called, because
        // the callback of the earlier request does not know about it.
        if (onGetPopUpSpacesInfo) {
            Log.i("LiveOps", "LiveOps SDK sent request to get Popup Resource already.");
        } else {
            // The flag is set before the manifest lookup; the lookup's failure paths clear it.
            onGetPopUpSpacesInfo = true;

            JSONObject msg = new JSONObject();

            String appKey = "";
            try {
                ApplicationInfo ai = cntx.getPackageManager().getApplicationInfo(cntx.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData == null) { throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag."); }

                if (ai.metaData.containsKey("adbrix_app_key")) {
                    appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
                } else if ( ai.metaData.containsKey("igaworks_app_key")) {
                    appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
                } else {
                    throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. " +
                            "please check a menifest file and add 'igaworks_app_key'. ");
                }
            } catch (Exception e) {
                onGetPopUpSpacesInfo = false;
                e.printStackTrace(); throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
            }

            if ( appKey.equals("") ) {
                Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo: SDK can not find meta-data tag named 'igaworks_app_key'. " +
                        "please check a menifest file and add 'igaworks_app_key'.");
                onGetPopUpSpacesInfo = false;
                return;
            }

            try {
                msg.put("appKey", appKey);
                // Sends the revision stored on the device. The revision in the reply is compared
                // with it below.
                msg.put("revision", LiveOpsCommonDAO.getInstance().getPopupInfoRevision(cntx));
            } catch (Exception e) {
                Log.e("LiveOps", "LiveOps >> Backend >> getPopupInfo Error: " + e.getMessage());
            }

            // Turns the reply into one success flag and always posts the outcome to cb on the main
            // thread. When an exception occurs, it falls back to popup data already stored.
            ILiveOpsHTTPSCallback popupListener = new ILiveOpsHTTPSCallback() {
                @Override
                public void callback(String responseString, Exception excpt) {
                    LiveOpsLogger.logging(cntx, "LiveOps", "GetPopUp Response: " + responseString, 3, true);

                    boolean isSuccess = false;

                    try {
                        // A null reply with no exception makes the getMessage call throw. That
                        // lands in the catch below and so uses the stored-data fallback.
                        if (excpt != null || responseString == null) {
                            Log.e("LiveOps", "Fail to get PopUp info! " + excpt.getMessage());
                        }
                        else {
                            JSONObject result = new JSONObject(responseString);
                            int code = result.getInt("code");

                            // A nonzero code reports false without trying stored data, because
                            // only the catch path falls back.
                            if (code != 0) {
                                Log.e("LiveOps", "Fail to get PopUp info! Result code: " + code);
                            } else {
                                int currentRevision = LiveOpsCommonDAO.getInstance().getPopupInfoRevision(cntx);
                                // If the reply has no integer "revision", this throws and the
                                // catch path is taken.
                                int returnRevision = result.getInt("revision");

                                // The reply is stored when it carries popupSpaces, when the
                                // revision has changed, or when nothing is stored yet. For
                                // example, with revision 5 stored, 5 returned, popupSpaces null
                                // and data already stored, nothing is written and the request
                                // counts as success. With 4 stored and 5 returned, the reply is
                                // stored.
                                if (!result.isNull("popupSpaces") || currentRevision != returnRevision
                                        || LiveOpsCommonDAO.getInstance().getPopUpSpaces(cntx).isEmpty()) {
                                    // The request counts as success only if writing the reply to
                                    // storage reports true.
                                    if (PopUpHandler.storePopUpSpaces2SP(cntx, responseString)) {
                                        isSuccess = true;
                                        Log.i("LiveOps", "Successfully got and store popup info in local device.");
                                    }
                                } else {
                                    Log.i("LiveOps", "Popup information is stored in local device already.");
                                    isSuccess = true;
                                }
                            }
                        }
                        // The flag is cleared before cb is notified, so cb may start a new
                        // getPopupInfo request right away.
                        onGetPopUpSpacesInfo = false;

                        // The anonymous Runnable can only capture an effectively final local, so
                        // the result is copied here.
                        final boolean success = isSuccess;
                        if (cb != null) {
                            // A Handler on the main looper runs onReceiveResource on the UI
                            // thread, whatever thread delivered the response. The post is queued,
                            // so it runs after this callback returns.
                            Handler handler = new Handler(cntx.getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    cb.onReceiveResource(success);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("LiveOps", "Fail to get PopUp info online! " + e.getMessage());
                        // The flag is cleared on failure as well, so a failed request does not
                        // block later requests.
                        onGetPopUpSpacesInfo = false;

                        // fall back to popup data already stored on the device
                        if (! LiveOpsCommonDAO.getInstance().getPopUpSpaces(cntx).isEmpty()) {
                            // Reports true because stored data exists, even though this fetch
                            // failed.
                            Log.i("LiveOps", "Try to recover local data successfully.");
                            if (cb != null) {
                                Handler handler = new Handler(cntx.getMainLooper());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        cb.onReceiveResource(true);
                                    }
                                });
                            }
                        } else {
                            // With nothing stored and the fetch failed, cb is told false.
                            if (cb != null) {
                                Handler handler = new Handler(cntx.getMainLooper());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        cb.onReceiveResource(false);
                                    }
                                });
                            }
                        }
                    }

                }
            };

            // The request is sent through the first helper, and its result is seen only by
            // popupListener.
            startRequestThread(cntx, BACKEND_PORT, msg.toString(), popupListener, POPUP_INFO_REQUEST);
        }
    }

}
