/*
 * Holds pending popup-click conversion strings in a private SharedPreferences file and hands them
 * back once. addRestoreConversion commits a value under a caller-supplied key, replacing any
 * earlier value for that key. getRestoreConversionList returns all stored values and then clears
 * the file.
 */
package com.igaworks.liveops.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class PopupClickRestoreDAO {
	public static final String POPUP_CLICK_RESTORE_SP = "popupClickDao";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	
	public static SharedPreferences getPopupClickRestoreSP(Context con){
		return con.getSharedPreferences(POPUP_CLICK_RESTORE_SP, Context.MODE_PRIVATE);
	}

	public static void addRestoreConversion(Context con, String keyVal, String val){
		SharedPreferences.Editor edt = getPopupClickRestoreSP(con).edit();
		edt.putString(keyVal, val);
		edt.commit();
	}
	
	public static ArrayList<String> getRestoreConversionList(Context con) {
		
		ArrayList<String> restoreList = null;
		
		try{
			Map<String, ?> map = getPopupClickRestoreSP(con).getAll();
			
			Collection<String> col = (Collection<String>) map.values();
			restoreList = new ArrayList<String>(col);
			
		}catch(Exception ex){
			ex.printStackTrace();
			Log.e("LiveOps", "getRestoreConversionList Error: " + ex.getMessage());
		}finally{
			// The clear runs even when reading failed, so the entries are dropped whether or not
			// they were returned. On failure the method returns null.
			try{
				SharedPreferences.Editor editor = getPopupClickRestoreSP(con).edit();
				editor.clear();
				editor.apply();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
		return restoreList;
	}
}
