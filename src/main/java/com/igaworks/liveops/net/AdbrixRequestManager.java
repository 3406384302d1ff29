/*
 * Reports a completed push tracking session to the LiveOps service. completeTrackingSession reads
 * the app key from the manifest meta-data on the calling thread, then hands the rest to a shared
 * network executor. The executor fetches the advertising id, builds a JSON payload and starts a
 * daemon HTTPS thread. The server response goes to the caller's IPushTracking listener together
 * with the original ck. One lazily created instance is shared through getInstance.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.pushservice.IPushTracking;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.JsonHttpsUrlConnectionThread;

import org.json.JSONObject;

public class AdbrixRequestManager extends LiveOpsNetConfiguration {
	

	/**
	 * This single shared instance is created on the first getInstance call and then reused.
	 */
	private static AdbrixRequestManager instance = null;
	
	private AdbrixRequestManager(){
		
	}
	
	public static AdbrixRequestManager getInstance(){
		if(instance == null){
			instance = new AdbrixRequestManager();
		}
		
		return instance;
	}

	/**
	 * Builds a JsonHttpsUrlConnectionThread for the given url, payload and callback, and starts it
	 * as a daemon thread so it does not keep the process alive. Any exception while the thread is
	 * created or started is logged and swallowed, and the callback is then never invoked.
	 */
	private void startRequestThread(Context context, int portNum, String data, HttpCallbackListener mHttpCallbackListener, String url){
		try{
			Thread mNetworkThread = 
							new JsonHttpsUrlConnectionThread(
									context,
									1,
									url, 
									data, 
									mHttpCallbackListener, 
									false, 
									false);
			mNetworkThread.setDaemon(true);

			mNetworkThread.start();
		}catch(Exception e){
			e.printStackTrace();
			Log.e("LiveOps", "AdbrixReqManager Thread Error:" + e.getMessage());
		}
		
	}


	/**
	 * 디바이스 푸시성공 트래킹을 위한 메소드(성공 네트워크 리턴값에 대한 콜백을 받는다.)
	 */
	public void completeTrackingSession(final Context context, final String ck, final String subCk, final IPushTracking l){
		
		// The method prefers adbrix_app_key and falls back to igaworks_app_key. If the meta-data
		// is missing, or both keys are absent, the error is rethrown to the caller as a
		// RuntimeException before any network work starts.
		String ak = null;
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(ai.metaData == null){
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}
			
			if(ai.metaData.containsKey("adbrix_app_key")){
				ak = String.valueOf(ai.metaData.get("adbrix_app_key"));
			}else if(ai.metaData.containsKey("igaworks_app_key")){
				ak = String.valueOf(ai.metaData.get("igaworks_app_key"));
			}else{
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			throw new RuntimeException(new Exception("LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));

		}
		
		// An empty key stops the method here with only a log entry, so the listener is never
		// called.
		if(ak.equals("")){
			Log.e("LiveOps", "completeTrackingSession exception: LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'.");
			
			return ;
		}
		
		final String appKey = ak;
		// Everything below runs on InternalAction.NETWORK_EXECUTOR, so this method returns before
		// the advertising id lookup and the request take place.
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			
			@Override
			public void run() {
				DeviceIDManger.getInstance(context).getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
					
					@Override
					public void onResult(AdvertisingIdClient.AdInfo adInfo) {
						
						// Without an advertising id nothing is sent and the listener is not
						// called.
						if(adInfo != null){
							JSONObject jo = new JSONObject();
							JSONObject reqData = new JSONObject();
							
							try {
								jo.put("ak", appKey);
								jo.put("ck", ck);
								jo.put("sub_ck", subCk);

								RequestParameter requestParams = RequestParameter.getATRequestParameter(context);
								
								jo.put("puid", DeviceIDManger.getInstance(context).getAESPuid(context));
								jo.put("google_ad_id", adInfo.getId());
								jo.put("adbrix_user_no", requestParams.getADBrixUserNo());

								// reqData wraps the inner JSON, as a string under "json",
								// alongside ak and isEncode false. If any put throws, the
								// exception is only logged, and whatever was filled in so far is
								// still sent.
								reqData.put("ak", appKey);
								reqData.put("json", jo.toString());
								reqData.put("isEncode", false);

							} catch (Exception e) {
								Log.e("LiveOps", "completeTrackingSession exception: " + e.toString());
							}
							HttpCallbackListener mHttpCallbackListener = new HttpCallbackListener() {
								
								@Override
								public void callback(String response) {
									
									// A null listener is allowed, and the response is then
									// dropped. Otherwise the listener gets the ck passed to
									// completeTrackingSession together with the raw response
									// string.
									if(l != null){
										l.callback(ck, response);
									}
								}
							};
							
							
		
							// This logs the whole request body, including the puid and
							// google_ad_id values.
							LiveOpsLogger.logging(context, "LiveOps", "Push tracking at :" + reqData.toString(), 3, true);
							startRequestThread(context, ADBRIX_SERVER_PORT, reqData.toString(), mHttpCallbackListener, ADBRIX_completeTrackingSession);
						}else{
							Log.e("LiveOps", "@completeTrackingSession: google_ad_id is null");
						}
					}
					
				});
			}
		});
	
	}
	
}
