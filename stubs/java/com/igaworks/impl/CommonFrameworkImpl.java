/*
 * Stand-in for the common library's framework object: the registry of activity listeners and of
 * the LiveOps callback listener, and the holder of the application Context.
 */
package com.igaworks.impl;

import android.content.Context;

import com.igaworks.interfaces.CommonActivityListener;
import com.igaworks.interfaces.ICommonLiveOpsCallbackListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonFrameworkImpl {

	private static final Map<String, CommonActivityListener> activityListeners = new LinkedHashMap<String, CommonActivityListener>();
	private static Context appContext;
	private ICommonLiveOpsCallbackListener liveOpsCallbackListener;

	public static synchronized void addActivityListener(String name, CommonActivityListener listener) {
		activityListeners.put(name, listener);
	}

	public static synchronized Collection<CommonActivityListener> getActivityListeners() {
		return new ArrayList<CommonActivityListener>(activityListeners.values());
	}

	public static Context getContext() {
		return appContext;
	}

	public static void setContext(Context context) {
		if (context != null)
			appContext = context.getApplicationContext();
	}

	public void setCommonLiveOpsCallbackListener(ICommonLiveOpsCallbackListener listener) {
		liveOpsCallbackListener = listener;
	}

	public ICommonLiveOpsCallbackListener getCommonLiveOpsCallbackListener() {
		return liveOpsCallbackListener;
	}
}
