/*
 * Writes LiveOps log lines to the Android log at the level given; levels below VERBOSE, which the
 * callers use for errors, are written as errors. The Context may be null.
 */
package com.igaworks.liveops.utils;

import android.content.Context;
import android.util.Log;

public class LiveOpsLogger {

	public static void logging(Context context, String tag, String msg, int level) {
		Log.println(level < Log.VERBOSE ? Log.ERROR : level, tag, String.valueOf(msg));
	}

	public static void logging(Context context, String tag, String msg, int level, boolean isDebug) {
		logging(context, tag, msg, level);
	}
}
