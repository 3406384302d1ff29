/*
 * Singleton holding the three dialog UI strings (don't-show-today, close and landing button
 * labels), picked once from the device's default locale language. The Context argument is accepted
 * but never used, and only the first getInstance call builds the instance, so a later locale
 * change shows up only if setMessageByLocale is called again, which overwrites the same three
 * keys.
 */
package com.igaworks.liveops.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LanguageUtil {
	
	public static final String STOP_SHOW_AGAIN_TODAY = "not_show_today_anymore";
	public static final String CLOSE_BTN_TEXT = "close_btn_text";
	public static final String LANDING_BTN = "Land_btn_text";
	private static LanguageUtil instance  = null;
	private Map<String, String > lang = new HashMap<String, String>();

	private LanguageUtil(Context context) {
		this.setMessageByLocale();
	}
	
	public static LanguageUtil getInstance(Context context){
		if(instance == null) instance = new LanguageUtil(context);
		return instance;
	}
	
	public void setMessageByLocale(){
		Locale l = Locale.getDefault();
		String locale = l.getLanguage();
		
		// Uses contains on the language code, testing Korean, then Japanese, then Chinese, and
		// falls back to English for anything else.
		if(locale.contains("ko")){
			lang.put(STOP_SHOW_AGAIN_TODAY, "오늘 하루 그만보기");
			lang.put(CLOSE_BTN_TEXT, "닫기");
			lang.put(LANDING_BTN, "바로가기");
		}else if(locale.contains("ja")){
			lang.put(STOP_SHOW_AGAIN_TODAY, "今日は表示しない");
			lang.put(CLOSE_BTN_TEXT, "閉じる");
			lang.put(LANDING_BTN, "Go");
		}else if(locale.contains("zh")){
			lang.put(STOP_SHOW_AGAIN_TODAY, "今日内不再显示");
			lang.put(CLOSE_BTN_TEXT, "关闭");
			lang.put(LANDING_BTN, "Go");
		}else{
			lang.put(STOP_SHOW_AGAIN_TODAY, "Don't show me today");
			lang.put(CLOSE_BTN_TEXT, "Close");
			lang.put(LANDING_BTN, "Go");
		}
	
	}
	
	public String getMessageByLocale(String key){
		if(lang.containsKey(key)){
			return lang.get(key);
		}else{
			// Keys other than the three constants return an empty string rather than null.
			return "";
		}
	}

}
