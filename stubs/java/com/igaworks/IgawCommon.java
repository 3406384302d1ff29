/*
 * Stand-in for the common library's facade (the library can't be had). It keeps the publishing
 * queue the LiveOps facade replaces, and forwards what the app reports (session start and end,
 * its user id, a referral response) to the listeners LiveOps registered with CommonFrameworkImpl.
 */
package com.igaworks;

import android.content.Context;

import com.igaworks.core.RequestParameter;
import com.igaworks.impl.CommonFrameworkFactory;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.concurrent.ExecutorService;

public class IgawCommon {

	public static ExecutorService igawPubQueue;

	public static void startSession(Context context) {
		CommonFrameworkImpl.setContext(context);
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			listener.onStartSession(context, RequestParameter.getATRequestParameter(context), false);
		}
	}

	public static void endSession() {
		for (CommonActivityListener listener : CommonFrameworkImpl.getActivityListeners()) {
			listener.onEndSession(CommonFrameworkImpl.getContext());
		}
	}

	/**
	 * Keeps the id where the common layer's tracking reads it, then tells LiveOps.
	 */
	public static void setUserId(Context context, String userId) {
		CommonFrameworkImpl.setContext(context);
		context.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE).edit().putString("userId", userId).commit();
		ICommonLiveOpsCallbackListener listener = CommonFrameworkFactory.getCommonFramework().getCommonLiveOpsCallbackListener();
		if (listener != null)
			listener.OnCommonSetUsn(context, userId);
	}

	/**
	 * Hands the ad service's answer to an install referral to LiveOps.
	 */
	public static void onReferralResponse(Context context, String result) {
		ICommonLiveOpsCallbackListener listener = CommonFrameworkFactory.getCommonFramework().getCommonLiveOpsCallbackListener();
		if (listener != null)
			listener.onGetReferralResponse(context, result);
	}
}
