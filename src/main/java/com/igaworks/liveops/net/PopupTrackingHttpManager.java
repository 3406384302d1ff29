/*
 * Reports a popup click to the popup tracking endpoint at most once per conversion key per
 * process, without blocking the caller. trackPopupClick records the key first. On NETWORK_EXECUTOR
 * it then reads the campaign history to choose doConversion, reads the saved user id, and asks
 * DeviceIDManger for the advertising id. Inside that callback it starts a daemon
 * HttpsUrlConnectionThread. A non-empty response marks the campaign history as converted. A null
 * or empty response, or any exception in the callback, saves the click through restoreConversion.
 */
package com.igaworks.liveops.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.net.CommonHttpManager;
import com.igaworks.net.HttpsUrlConnectionThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupTrackingHttpManager extends CommonHttpManager{

	/**
	 * This list is static and shared by all instances, and nothing here removes entries. A key
	 * stays for the life of the process, even when its request fails and the click is saved for
	 * restore instead.
	 */
	public static List<String> TempProcessedConversionList = new ArrayList<String>();

	public void trackPopupClick(final Context context, final String ck,
			final String spaceId, final String campaignId) {
		// The key is added on the caller's thread before any background work starts. A second call
		// with the same ck is skipped while the first is still in flight, and also after it has
		// failed.
		if (!TempProcessedConversionList.contains(ck)) {
			TempProcessedConversionList.add(ck);
			InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					try {
						LiveOpsLogger.logging(
								context,
								"LiveOps",
								String.format(
										"TrackPopupClick at space key = %s campaign key = %s",
										spaceId, campaignId), 3, true);
						
						PopupHistoryModel cpHistory = PopupHistoryDAO
								.getDAO(context).getSingleCampaignHistory(
										spaceId, campaignId);

						// doConversion is false only when a history row exists with its flag set
						// to 1. With no row, or a flag of 0, it is true.
						boolean doConversion = (cpHistory != null && cpHistory
								.getIsDoConversionTrue() == 1) ? false : true;

						if (doConversion)
							LiveOpsLogger
									.logging(
											context,
											"LiveOps",
											String.format(
													"TrackPopupClick for the first time at space key = %s campaign key = %s doConversion = true",
													spaceId, campaignId), 2,
											true);
						else
							LiveOpsLogger
									.logging(
											context,
											"LiveOps",
											String.format(
													"TrackPopupClick at space key = %s campaign key = %s doConversion = false",
													spaceId, campaignId), 2,
											true);

						SharedPreferences spGlobal = context
								.getSharedPreferences("persistantDemoForTracking",
										Context.MODE_PRIVATE);
						// A missing user id is sent as an empty string, not left out.
						String usn = spGlobal.getString("userId", null);

						if (usn == null)
							usn = "";

						final String _usn = usn;
						final boolean _doConversion = doConversion;
						DeviceIDManger
								.getInstance(context)
								.getAndroidADID(
										context,
										new com.igaworks.core.AdvertisingIdClient.ADIDCallbackListener() {

											@Override
											public void onResult(
													AdvertisingIdClient.AdInfo adInfo) {
												// Without an advertising id, the click is only
												// logged. Nothing is sent and nothing is saved for
												// restore.
												if (adInfo != null) {

													RequestParameter parameter = RequestParameter.getATRequestParameter(context);
													HashMap<String, String> paramValuePair = new HashMap<String, String>();
													paramValuePair.put("ak",
															parameter.getAppkey());
													paramValuePair.put("ck", ck);
													paramValuePair.put(
															"agreement_key",
															adInfo.getId());
													paramValuePair.put("usn",
															_usn);
													paramValuePair
															.put("doConversion",
																	String.valueOf(_doConversion));

													// The thread is marked daemon before start(),
													// because Thread.setDaemon throws once the thread is
													// running.
													Thread threadW = 
															new HttpsUrlConnectionThread(
																	context,
																	1,
																	LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN,
																	paramValuePair,
																	new HttpCallbackListener() {

																		@Override
																		public void callback(
																				String responseResult) {
																			try {
																				// Any non-empty body counts as success; its content
																				// is not parsed.
																				if (responseResult != null && !responseResult.equals("")) {
																					IgawLogger
																					.Logging(
																							context,
																							"LiveOps",
																							"Popupup click tracking: " + responseResult,
																							2, true);
																					// From now on, clicks on this space and campaign
																					// send doConversion=false.
																					PopupHistoryDAO.getDAO(context).updateDoConversionTrueCol(spaceId, campaignId);
																				}else {
																					throw new Exception("responseResult null Error");
																				}
																			} catch (Exception e) {
																				e.printStackTrace();	
																				IgawLogger
																				.Logging(
																						context, "IGAW_QA",
																						"trackPopupClick Error : " + e.getMessage(), 
																						0);
																				// keep the click so it can be sent again later
																				restoreConversion(context, ck, spaceId, campaignId);
																			}

																		}

																	}, false,
																	false);
													threadW
															.setDaemon(true);
													threadW.start();
												} else {
													Log.e("LiveOps",
															"@trackPopupClick: google_ad_id is null");
												}
											}
										});
					} catch (Exception e) {
						Log.e("LiveOps",
								"trackPopupClick Error: " + e.getMessage());
						e.printStackTrace();
					}
				}
			});
		} else {
			Log.d("LiveOps",
					"PopupTrackingHttpManager >> conversionKey " + ck
							+ " exists in cache >> Skip");
		}
	}
	
	/**
	 * Saves ck, spaceId and campaignId as one JSON string, keyed by the current time in
	 * milliseconds. If a put fails, whatever part of the object was built is still stored.
	 */
	private void restoreConversion(Context context, String ck, String spaceId, String campaignId){
		JSONObject restoreObj = new JSONObject();
		try {
			restoreObj.put("ck", ck);
			restoreObj.put("spaceId", spaceId);
			restoreObj.put("campaignId", campaignId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		
		PopupClickRestoreDAO.addRestoreConversion(context, String.valueOf(new Date().getTime()), restoreObj.toString());
		
	}

}
