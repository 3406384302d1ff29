/*
 * LiveOps' own settings and state, kept in the SharedPreferences file
 * Igaworks_Liveops_Common_SharePrefs: the ids, the GCM registration, the session counters, the
 * stored popup spaces and the notification options. Each getter answers its default while nothing
 * is stored.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds no state of its own: every getter and setter reopens the preferences file through the
 * Context it is given, so any Context of the app reaches the same stored values.
 */
public class LiveOpsCommonDAO {

	public static final String COMMON_SP = "Igaworks_Liveops_Common_SharePrefs";

	private static final LiveOpsCommonDAO instance = new LiveOpsCommonDAO();

	public static LiveOpsCommonDAO getInstance() {
		return instance;
	}

	/**
	 * Private mode keeps the file readable only by this app; the lookup is repeated on every call
	 * rather than cached in a field.
	 */
	private SharedPreferences sp(Context context) {
		return context.getSharedPreferences(COMMON_SP, Context.MODE_PRIVATE);
	}

	public String getAdid(Context context) {
		return sp(context).getString("adid", "");
	}

	public void setAdid(Context context, String value) {
		// Each setter uses commit, which writes to disk before returning and so blocks the calling
		// thread; its boolean result is ignored.
		sp(context).edit().putString("adid", value).commit();
	}

	public String getUserId(Context context) {
		return sp(context).getString("userId", "");
	}

	public void setUserId(Context context, String value) {
		sp(context).edit().putString("userId", value).commit();
	}

	/**
	 * Stays false until setRegisteredOnServer stores true, so a fresh install counts as not
	 * registered.
	 */
	public boolean getRegisteredOnServer(Context context) {
		return sp(context).getBoolean("IsRegisteredOnLiveOps", false);
	}

	public void setRegisteredOnServer(Context context, boolean value) {
		sp(context).edit().putBoolean("IsRegisteredOnLiveOps", value).commit();
	}

	public String getGCMRegistrationId(Context context) {
		return sp(context).getString("registrationId", "");
	}

	public void setGCMRegistrationId(Context context, String value) {
		sp(context).edit().putString("registrationId", value).commit();
	}

	public String get3rdGCMRegistrationId(Context context) {
		return sp(context).getString("3rdRegistrationId", "");
	}

	/**
	 * Integer.MIN_VALUE as the default lets a caller tell "never stored" apart from any version it
	 * has stored, unless that version was MIN_VALUE itself.
	 */
	public int getAppVersion(Context context) {
		return sp(context).getInt("appVersion", Integer.MIN_VALUE);
	}

	public void setAppVersion(Context context, int value) {
		sp(context).edit().putInt("appVersion", value).commit();
	}

	public long getExpirationTime(Context context) {
		return sp(context).getLong("expirationTime", 0);
	}

	public void setExpirationTime(Context context, long value) {
		sp(context).edit().putLong("expirationTime", value).commit();
	}

	public long getBackgroundTime(Context context) {
		return sp(context).getLong("backgroundTime", 0);
	}

	public void setBackgroundTime(Context context, long value) {
		sp(context).edit().putLong("backgroundTime", value).commit();
	}

	/**
	 * The session index, start time and background time are written together by
	 * setSessionTrackingInfo; only the background time also has a setter of its own.
	 */
	public int getSessionIndex(Context context) {
		return sp(context).getInt("sessionIndex", 0);
	}

	public long getStartSessionTime(Context context) {
		return sp(context).getLong("startSessionTime", 0);
	}

	/**
	 * Defaults to true, so local push stays on until setLocalPushEnable(false) is stored.
	 */
	public boolean getLocalPushEnable(Context context) {
		return sp(context).getBoolean("localPushEnable", true);
	}

	public void setLocalPushEnable(Context context, boolean value) {
		sp(context).edit().putBoolean("localPushEnable", value).commit();
	}

	public boolean getUseCustomNotificationFlag(Context context) {
		return sp(context).getBoolean("useCustomNotification", false);
	}

	public int getPriorityNotiOption(Context context) {
		return sp(context).getInt("priorityNotiOption", 0);
	}

	public int getVisibilityNotiOption(Context context) {
		return sp(context).getInt("visibilityNotiOption", 0);
	}

	public boolean getUseStackingNotiOption(Context context) {
		return sp(context).getBoolean("useStackingNotiOption", false);
	}

	/**
	 * The empty default names no drawable, so LiveOpsClientPushCommonUtilities finds no resource
	 * for it and falls back to the app icon.
	 */
	public String getNotificationIconName(Context context) {
		return sp(context).getString("notificationIconName", "");
	}

	/**
	 * The default -1 is 0xFFFFFFFF when read as an ARGB colour.
	 */
	public int getNotificationIconBackgroundColor(Context context) {
		return sp(context).getInt("notificationIconBackgroundColor", -1);
	}

	public String getLargeIconName(Context context) {
		return sp(context).getString("largeIconName", "");
	}

	public boolean getTitleForStackingOption(Context context) {
		return sp(context).getBoolean("titleForStacking", false);
	}

	public String getStackingContenTitle(Context context) {
		return sp(context).getString("stackingContentTitle", "");
	}

	public String getStackingContenText(Context context) {
		return sp(context).getString("stackingContentText", "");
	}

	public String getStackingBigContentTitle(Context context) {
		return sp(context).getString("stackingBigContentTitle", "");
	}

	public String getStackingBigContentSummaryText(Context context) {
		return sp(context).getString("stackingBigContentSummaryText", "");
	}

	public String getPopUpSpaces(Context context) {
		return sp(context).getString("popUpSpaces", "");
	}

	public void setPopUpSpaces(Context context, String value) {
		sp(context).edit().putString("popUpSpaces", value).commit();
	}

	public int getPopupInfoRevision(Context context) {
		return sp(context).getInt("popupInfoRevision", 0);
	}

	public void setPopupInfoRevision(Context context, int value) {
		sp(context).edit().putInt("popupInfoRevision", value).commit();
	}

	/**
	 * All three values go through one editor and one commit, so they are stored in a single write;
	 * for example, (ctx, 3, t0, 0) replaces the index, the start time and the background time at
	 * once.
	 */
	public void setSessionTrackingInfo(Context context, int sessionIndex, long startSessionTime, long backgroundTime) {
		sp(context).edit().putInt("sessionIndex", sessionIndex).putLong("startSessionTime", startSessionTime).putLong("backgroundTime", backgroundTime).commit();
	}
}
