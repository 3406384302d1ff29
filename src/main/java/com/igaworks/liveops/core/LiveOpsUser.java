/*
 * Keeps the logged-in LiveOps user as process-wide static state and drives the server calls around
 * it. login first reconciles the stored advertising ID with the current one. It then fetches the
 * ID on the network executor, posts the login, builds staticUser from the response and snapshots
 * it in reflectLiveopsUserOnServer as the server-side baseline. Targeting values go into a private
 * SharedPreferences file through setTargetData2SP. saveTargetData sends only the entries that
 * differ from the baseline and refreshes it on success. Static flags drop overlapping login and
 * save calls.
 */
package com.igaworks.liveops.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.impl.InternalAction;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.RestoreUpdateConversionDAO;
import com.igaworks.liveops.livepopup.LiveOpsPopupResourceEventListener;
import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.liveops.pushservice.ConnectionEventListener;
import com.igaworks.liveops.utils.LiveOpsLogger;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed with the class name "_User"; user fields are read and written through the inherited
 * getString, has, put and getResponse.
 */
public class LiveOpsUser extends LiveOpsObject {
	private static final String TAG = "LiveOpsUser";

	/**
	 * Replaced on every successful login and null until the first one; getSessionId and
	 * saveTargetData treat null as no logged-in user.
	 */
	static LiveOpsUser staticUser;
	/**
	 * Built by re-parsing the user's JSON text, so later put calls on staticUser do not change it;
	 * convertTargetDataSP2JSONObject diffs against it and must not see it null.
	 */
	static JSONObject reflectLiveopsUserOnServer;
	/**
	 * Set only once an advertising ID has arrived, and cleared on each exit of the login callbacks
	 * so a later login can run.
	 */
	static boolean isOnLogin = false;
	/**
	 * Entries in this file are never removed here, so every save recomputes the diff over all
	 * stored keys.
	 */
	public final static String LIVEOPS_TARGET_DATA_SP = "Igaworks_Liveops_UserTargetData_SP";
	/**
	 * Guards saveTargetData against overlap; cleared in the HTTP callback or on every path that
	 * sends no request.
	 */
	private static boolean isOnsaveTargetData = false;

	public LiveOpsUser() {
		super("_User");
	}

	public static LiveOpsUser getLiveOpsUser() {
		return staticUser;
	}

	/**
	 * Returns "" when no user is logged in (the NullPointerException from a null staticUser is
	 * caught) or when the field cannot be read.
	 */
	public static String getSessionId() {
		String sessionId = "";
		try {
			sessionId = staticUser.getString("sessionId");
		}
		catch (Exception exc) {
			Log.d(TAG, "! Exeption raised: " + exc.getMessage() );
		}
		return sessionId;
	}


	/**
	 * Posts a conversion (ck, sub_ck) for the current user, parking it in
	 * RestoreUpdateConversionDAO whenever it cannot be sent or fails, and clearing it only on
	 * server code 0.
	 */
	public static void updateConversion(final Context context, long ck, long sub_ck) {

		String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
		String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

		// Three ID cases are handled: both known and different means send the change and defer;
		// both empty means defer; stored empty with a current ID means adopt it. Example: stored
		// "" and current "x" passes both checks and continues with "x".
		if(google_ad_id.equals(update_google_ad_id) == false
				&& google_ad_id.equals("") == false 
				&& update_google_ad_id.equals("") == false) {
			BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

			RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
			// The ID update is sent with no callback, so this call never posts the conversion
			// itself; the parked values are what a later call picks up.
			sharedInstance.updateAdId(context, google_ad_id, update_google_ad_id, null);
			Log.i("LiveOps", "Update adid. Retry to call updateConversion() later ");
			RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
			return;

		} else if(google_ad_id.equals("") && update_google_ad_id.equals("")) {
			RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
			Log.i("LiveOps", "google_ad_id is not availabe yet. Retry to call updateConversion() later ");
			return;
		}

		if(google_ad_id.equals("") && update_google_ad_id.equals("") == false) {
			google_ad_id = update_google_ad_id;
			//new google_ad_id save on DB
			LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
		}


		DeviceIDManger mgr = DeviceIDManger.getInstance(context);

		String puid = mgr.getAESPuid(context);

		String userId = LiveOpsCommonDAO.getInstance().getUserId(context);

		// The first meta-data key present wins, adbrix_app_key before igaworks_app_key.
		final String appKey;

		try {

			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData == null) {
				throw new Exception("LiveOps SDK can not find meta-data tags required. Please check that meta-data tag is in the application tag.");
			}
			
			if (ai.metaData.containsKey("adbrix_app_key")) {
				appKey = String.valueOf(ai.metaData.get("adbrix_app_key"));
			} else if (ai.metaData.containsKey("igaworks_app_key")) {
				appKey = String.valueOf(ai.metaData.get("igaworks_app_key"));
			} else {
				throw new Exception("LiveOps SDK can not find meta-data tag named 'igaworks_app_key'. please check a menifest file and add 'igaworks_app_key'. ");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any lookup failure, including missing metaData, a missing key or
			// NameNotFoundException, is rethrown unchecked with one generic message, so a manifest
			// error reaches the caller instead of being logged.
			throw new RuntimeException(new Exception(
			"LiveOps >> AndroidManifest.xml setting Error : Check AndroidManifest.xml file -> Are meta-data tags in application tag"));
		}

		BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

		sharedInstance.updateConversion(context, appKey, puid, google_ad_id, userId, ck, sub_ck, new ILiveOpsHTTPSCallback() {
			public void callback(String responseString, Exception excpt) {


				// A transport error, a body that is not JSON, or a code other than 0 all keep ck
				// and sub_ck backed up for a retry.
				if (excpt != null) {
					Log.e(TAG, "! Failed to updateConversion: " + excpt.toString() );
					RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
					return;
				}

				JSONObject jsonObjectResult = null;
				try {
					jsonObjectResult = new JSONObject(responseString);
					int resultcode = jsonObjectResult.getInt("code");

					if( resultcode == 0) {
						Log.d(TAG, "! Successfully updated Conversion Info. " + responseString );				
						RestoreUpdateConversionDAO.getInstance().clear(context);
						
					} else {
						Log.e(TAG, "! Failed to updateConversion: " + responseString );
						RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
					}					
					
				} catch (JSONException jsonException) {
					Log.e(TAG, "! Failed to updateConversion: " + jsonException.toString() );
					RestoreUpdateConversionDAO.getInstance().backup(context, ck, sub_ck);
					return;
				}
	
			}
		});
	}



	/**
	 * The listener hears true only after the user is built and the targeting save is started. It
	 * hears false on ID, network or adInfo failures.
	 */
	public static void login(final Context context, final String uid, final ConnectionEventListener listener) {

		//adid Update early before calling login API
		String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
		String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);

		// When the stored ID is outdated, the change is sent first and login re-enters itself from
		// that callback on success, so this call returns at once.
		if(google_ad_id.equals(update_google_ad_id) == false
				&& google_ad_id.equals("") == false 
				&& update_google_ad_id.equals("") == false) {

			BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

			sharedInstance.updateAdId(context, google_ad_id, update_google_ad_id, new ConnectionEventListener() {
				@Override
				public void onConnectionResponse(boolean isSuccess) {
					if(isSuccess) login(context, uid, listener);
					else if(listener != null) listener.onConnectionResponse(false);
				}
			});
			Log.i("LiveOps", "Login fail because of updating adid. Retry later ");
			return;

		} 

		// The first known ID is stored so later reads of LiveOpsCommonDAO see it.
		if(google_ad_id.equals("") && update_google_ad_id.equals("") == false) {
			LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
		}
		
		DeviceIDManger mgr = DeviceIDManger.getInstance(context);

		final String puid = mgr.getAESPuid(context);
		// An empty puid does not stop the login; the request then identifies the device by
		// advertising ID only.
		if(puid.equals("")) {
			LiveOpsLogger.logging(context, "LiveOps", "Login with adid only", 3, true);
		}

		// All remaining work runs on NETWORK_EXECUTOR, and the advertising ID comes back through
		// the ADIDCallbackListener rather than as a return value.
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {

					DeviceIDManger mgr = DeviceIDManger.getInstance(context);

					mgr.getAndroidADID(context, new AdvertisingIdClient.ADIDCallbackListener() {
						@Override
						public void onResult(AdvertisingIdClient.AdInfo adInfo) {
							try {
								if(adInfo != null) {
									// The guard is checked only after the ID arrives; a concurrent
									// second login logs and returns without calling its listener.
									if (isOnLogin) {
										IgawLogger.Logging(context, "LiveOps", "login already called.", Log.DEBUG);
										return;
									}

									isOnLogin = true;
									
									BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

									// The fresh ID is stored before the request so saveTargetData
									// and updateConversion read the same value.
									LiveOpsCommonDAO.getInstance().setAdid(context, adInfo.getId());

									sharedInstance.login(context, puid, adInfo.getId(), uid, new ILiveOpsHTTPSCallback() {
										public void callback(String responseString, Exception excpt) {
											if (excpt != null) {
												Log.e(TAG, "Exception raised: " + excpt.getMessage());
												isOnLogin = false;
												if(listener != null) listener.onConnectionResponse(false);
												return;
											}
	
											try {
												// The response must hold a "user" object; if it does
												// not, the outer catch resets isOnLogin and reports
												// the login as failed.
												JSONObject user = new JSONObject(responseString).getJSONObject("user");
												staticUser = new LiveOpsUser();
												staticUser.setResponse(context, user);
												// Taken before the device fields below are added, so
												// those additions count as changes and are sent by
												// saveTargetData.
												reflectLiveopsUserOnServer = new JSONObject(user.toString());
												LiveOpsLogger.logging(context, TAG, "login succeded: " + staticUser.getString("objectId"), Log.VERBOSE, false);
												try{
													//country
													String gp1 = Locale.getDefault().getCountry();
													// gp1, gp4 and gp7 are overwritten whenever the
													// server value is missing, empty or different.
													// Example: a server gp7 of "ios" becomes "android"
													// in staticUser and in SharedPreferences.
													if(staticUser.has("gp1") == false || staticUser.getString("gp1") == null || staticUser.getString("gp1").equals("") || staticUser.getString("gp1").equals(gp1) == false){
														setTargetData2SP(context, "gp1", gp1);
														staticUser.put("gp1", gp1); 
													}

													//language
													String gp4 = Locale.getDefault().getLanguage();
													if(staticUser.has("gp4") == false || staticUser.getString("gp4") == null || staticUser.getString("gp4").equals("") || staticUser.getString("gp4").equals(gp4) == false){
														setTargetData2SP(context, "gp4", gp4);
														staticUser.put("gp4", gp4); 
													}

													//device model
													if(staticUser.has("gp5") == false || staticUser.getString("gp5") == null || staticUser.getString("gp5").equals(""))
													{
														String gp5 = "";
														if(Build.MODEL != null && !Build.MODEL.equalsIgnoreCase(""))
															gp5 = Build.MODEL;

														if(!gp5.equals("")){
															setTargetData2SP(context, "gp5", gp5);
															staticUser.put("gp5", gp5); 
														}
													}

													//android            
													String gp7 = "android";
													if(staticUser.has("gp7") == false || staticUser.getString("gp7") == null || staticUser.getString("gp7").equals("") || staticUser.getString("gp7").equals(gp7) == false){
														setTargetData2SP(context, "gp7", gp7);
														staticUser.put("gp7", gp7); 
													}

													//a_OS version            
													if(staticUser.has("ap10") == false || staticUser.getString("ap10") == null || staticUser.getString("ap10").equals("")){
														if(Build.VERSION.RELEASE != null &&
																		!Build.VERSION.RELEASE.equalsIgnoreCase("")){
															String os = Build.VERSION.RELEASE;
															String ap10 = "a_"+os;
															setTargetData2SP(context, "ap10", ap10);
															staticUser.put("ap10", ap10); 
														}
													}
												}catch(Exception ex){
													Log.w("LiveOps", "Targeting data -Internal error: " + ex.getMessage());
													ex.printStackTrace();
												}

												// Runs right after the baseline is taken, so only
												// the changed device fields and any earlier stored
												// values are sent.
												saveTargetData(context);
												isOnLogin = false;
												if(listener != null) listener.onConnectionResponse(true);
											} catch (Exception exc) {
												Log.e(TAG, "Exception raised while set staticUser: " + exc.getMessage() );
												isOnLogin = false;
												if(listener != null) listener.onConnectionResponse(false);
											}
											isOnLogin = false;
										}
									});
								}
								else {
									// A null adInfo means no ID could be read; the login is
									// reported as failed.
									try {
										Log.e(TAG, "LiveOpsUser login failed due to empty adInfo");
										isOnLogin = false;
										if(listener != null) listener.onConnectionResponse(false);
									} catch (Exception e) {
										e.printStackTrace();
										isOnLogin = false;
										if(listener != null) listener.onConnectionResponse(false);
									}
								}
							}
									
							 catch (Exception e) {
								e.printStackTrace();
								isOnLogin = false;
								if(listener != null) listener.onConnectionResponse(false);
							}

						}
						
					});

                    return;
				} catch (Exception e) {

					Log.e("LiveOps", "Error: " + e.getMessage());
					isOnLogin = false;
					if(listener != null) listener.onConnectionResponse(false);
					return;
				}

			}
		});



	
	}

	/**
	 * Requires both staticUser and the baseline; without them nothing is sent and the stored
	 * values wait for a later call.
	 */
	public static void saveTargetData(final Context context) {
		if(staticUser == null) {
			Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
		}else if(reflectLiveopsUserOnServer == null) { //current user data isn't saved on server
			Log.i("LiveOps", "Can not send Target data to LiveOps now. LiveOpsUser is null");
		}else {

			if (isOnsaveTargetData) {
				IgawLogger.Logging(context, "LiveOps", "LiveOpsUser.savingTargetData() was already called.", Log.DEBUG);
				return;
			}

			isOnsaveTargetData = true;

			try {
				// Null on a JSON error and empty when nothing changed; both cases release the
				// guard without a request.
				final JSONObject jsonObj = convertTargetDataSP2JSONObject(context);
				if(jsonObj != null) {
					if(jsonObj.length() > 0) {
						BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();

						ILiveOpsHTTPSCallback cb = new ILiveOpsHTTPSCallback() {
							@Override
							public void callback(String responseString, Exception excpt) {
								if (excpt != null) {
									Log.e(TAG, "! Failed to set targeting data: " + jsonObj.toString() );						
								}else {
									LiveOpsLogger.logging(context, TAG, "Targeting data is successfully set: " + jsonObj.toString(), Log.DEBUG);
									if(staticUser != null) {
										try {
											// On success the baseline is rebuilt from staticUser's
											// current response, so the next diff is measured
											// against it.
											reflectLiveopsUserOnServer = new JSONObject(staticUser.getResponse().toString());
										} catch (JSONException e) {
											e.printStackTrace();
											Log.e("LiveOps", "@saveTargetData >> Error: " + e.getMessage());
										}	
									}
								}
								isOnsaveTargetData = false;
							}
						};

						try {
							String google_ad_id = LiveOpsCommonDAO.getInstance().getAdid(context);
							String update_google_ad_id = CoreIDDAO.getInstance().getGoogleAdId(context);
							
							// Same ID resolution as login. With no ID at all, the save is
							// abandoned and the values stay stored.
							if(google_ad_id.equals("") && update_google_ad_id.equals("") == false)
							{
								google_ad_id = update_google_ad_id;
								
								//new google_ad_id save on DB
								LiveOpsCommonDAO.getInstance().setAdid(context, update_google_ad_id);
							}

							if(google_ad_id.equals("") && update_google_ad_id.equals(""))
							{
								Log.d("LiveOps", "@saveTargetData : adid is not avaialbe");
								isOnsaveTargetData = false;
								return;
							}
							
							// The guard is released only in cb, so another save is dropped until
							// this request answers.
							sharedInstance.saveUser(context, google_ad_id, jsonObj, cb);
							
						}
						catch (Exception exc) {
							Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
							isOnsaveTargetData = false;
						}
					}else{
						isOnsaveTargetData = false;
					}
				}else{
					isOnsaveTargetData = false;
				}
			} catch (Exception e) {
				Log.e("LiveOps", "Fail to saveTargetData >> " + e.getMessage());
				isOnsaveTargetData = false;
			}	
		}
	}

	/**
	 * All five overloads ignore a null or empty key and only log exceptions, so callers never see
	 * a failure.
	 */
	public static void setTargetData2SP(Context context, String key, int value) {
		try {
			if(key == null || key.equals("") == true) return;
			updateTargetData2SP(context, key, value);
		}catch (Exception exc) {
			Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
		}
	}

	public static void setTargetData2SP(Context context, String key, long value) {
		try {
			if(key == null || key.equals("") == true) return;
			updateTargetData2SP(context, key, value);
		}catch (Exception exc) {
			Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
		}
	}

	public static void setTargetData2SP(Context context, String key, float value) {
		try {
			if(key == null || key.equals("") == true) return;
			updateTargetData2SP(context, key, value);
		}catch (Exception exc) {
			Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
		}
	}

	public static void setTargetData2SP(Context context, String key, boolean value) {
		try {
			if(key == null || key.equals("") == true) return;
			updateTargetData2SP(context, key, value);
		}catch (Exception exc) {
			Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
		}
	}

	public static void setTargetData2SP(Context context, String key, String value) {
		try {
			if(key == null || key.equals("") == true) return;
			updateTargetData2SP(context, key, value);
		}catch (Exception exc) {
			Log.e(TAG, "Exception raised while set setTargetingData: " + exc.getMessage() );
		}	
	}

	/**
	 * Writing a key again with another type replaces the old value. Values of any other type write
	 * nothing but still commit. commit() writes synchronously before returning.
	 */
	private static void updateTargetData2SP(Context context, String key, Object value) {

		LiveOpsLogger.logging(context, "LiveOps", "@updateTargetData2SP: key = " + key + " ,value = " + value, Log.DEBUG, true);

		SharedPreferences targetDataMainSP = context.getSharedPreferences(LIVEOPS_TARGET_DATA_SP, context.MODE_PRIVATE);
		SharedPreferences.Editor mainEd = targetDataMainSP.edit();

		if(value instanceof String){
			mainEd.putString(key, (String) value);
		}else if(value instanceof Integer){
			mainEd.putInt(key, (Integer) value);
		}else if(value instanceof Long){
			mainEd.putLong(key, (Long) value);
		}else if(value instanceof Float){
			mainEd.putFloat(key, (Float) value);
		}else if(value instanceof Boolean){
			mainEd.putBoolean(key, (Boolean) value);
		}

		mainEd.commit();
	}

	/**
	 * Includes each stored entry whose key is absent from the baseline or whose value differs, and
	 * mirrors it into staticUser when one exists. A baseline value of another type, for example
	 * "abc" for a stored number, counts as a change.
	 */
	private static JSONObject convertTargetDataSP2JSONObject(Context context){

		JSONObject json = new JSONObject();

		SharedPreferences targetDataMainSP = context.getSharedPreferences(LIVEOPS_TARGET_DATA_SP, context.MODE_PRIVATE);
		try{
			//targetDat에 있는 모든 데이터를 해당 key에 value를 담는다.
			for (Map.Entry<String, ?> entry : targetDataMainSP.getAll().entrySet()) {
				Object value = entry.getValue();
				String key = entry.getKey();

				if(value instanceof String){
					if(reflectLiveopsUserOnServer.has(key) == true){
						if(reflectLiveopsUserOnServer.getString(key).equals((String) value) == false){
							json.put(key, (String) value);
							if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (String) value);
						}
					}else{
						json.put(key, (String) value);
						if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (String) value);
					}
				}else if(value instanceof Integer){
					if(reflectLiveopsUserOnServer.has(key) == true){
						// optInt coerces numeric server values, so a server 3.0 and a stored 3
						// compare equal and are not resent. A server value that is null or no
						// number falls back to one unlike the stored value, so it counts as a
						// change; the numeric and boolean branches below do the same.
						if(reflectLiveopsUserOnServer.optInt(key, ~(Integer) value) != (Integer) value ){
							json.put(key, (Integer) value);
							if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Integer) value);
						}
					}else{
						json.put(key, (Integer) value);
						if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Integer) value);
					}
				}else if(value instanceof Long){	
					if(reflectLiveopsUserOnServer.has(key) == true){
						if(reflectLiveopsUserOnServer.optLong(key, ~(Long) value) != (Long)value){
							json.put(key, (Long) value);
							if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Long) value);
						}
					}else{
						json.put(key, (Long) value);
						if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Long) value);
					}
				}else if(value instanceof Float){
					// Going through the float's string form avoids widening noise: 0.1f becomes
					// the double 0.1, not 0.10000000149..., so it can equal the server's double.
					BigDecimal bg = new BigDecimal(String.valueOf(value));
					double data = bg.doubleValue();

					if(reflectLiveopsUserOnServer.has(key) == true){
						if(reflectLiveopsUserOnServer.optDouble(key) != data)
						{
							json.put(key, data);
							if(getLiveOpsUser() != null) getLiveOpsUser().put(key, Double.valueOf(data));
						}
					}else{
						json.put(key, data);
						if(getLiveOpsUser() != null) getLiveOpsUser().put(key, Double.valueOf(data));
					}
				}else if(value instanceof Boolean){
					if(reflectLiveopsUserOnServer.has(key) == true){
						if(reflectLiveopsUserOnServer.optBoolean(key, !(Boolean) value) != (Boolean) value){
							json.put(key, (Boolean) value);
							if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Boolean) value);
						}
					}else{
						json.put(key, (Boolean) value);
						if(getLiveOpsUser() != null) getLiveOpsUser().put(key, (Boolean) value);
					}
				}
			}
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Delegates to BackendRequestManager.getPopupInfo, which reports through cb; no logged-in user
	 * is checked here.
	 */
	public static void getPopUps(Context context, final LiveOpsPopupResourceEventListener cb)
	{
		BackendRequestManager sharedInstance = BackendRequestManager.getBackendRequestManager();
		
		sharedInstance.getPopupInfo(context, cb);		
	}

}
