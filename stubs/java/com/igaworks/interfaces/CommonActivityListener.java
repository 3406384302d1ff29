/*
 * Stand-in for the common library's activity and session callbacks.
 */
package com.igaworks.interfaces;

import android.content.Context;

import com.igaworks.core.RequestParameter;

public interface CommonActivityListener {

	void onActivityCalled(Context context, String group, String activityName, RequestParameter parameter);

	void onStartSession(Context context, RequestParameter parameter, boolean sessionContinue);

	void onEndSession(Context context);
}
