/*
 * Holds one popup display history record as a mutable bean with no logic of its own. It keeps the
 * space key and campaign id the record belongs to, a notice count, the last shown time and the
 * notice history as strings, and a session count. It also keeps the previous session index and its
 * start time. The three is-prefixed flags are ints that start at 0 rather than booleans.
 */
package com.igaworks.liveops.model;

public class PopupHistoryModel {
	

	/**
	 * These flags are kept as int with 0 as the starting value, so callers compare them against
	 * numbers instead of reading booleans.
	 */
	private int isFirstTimeImpression = 0;
	private int isShowTodayOption = 0;
	private int isDoConversionTrue = 0;

	
	/**
	 * key has no initializer, so it reads as 0 until it is set. space_key, campaign_id,
	 * last_time_shown and notice_history read as null until set.
	 */
	private int key;
	
	private String space_key;

	private String campaign_id;
	
	private int notice_count;
	
	private String last_time_shown;
	
	private String notice_history;
	
	private int notice_session_count = 0;
	
	/**
	 * This starts at -1 rather than 0, so an unset value can be told apart from a real index of 0.
	 * previous_start_session_time likewise starts at -1.
	 */
	private int previous_sessionIndex = -1;
	
	private long previous_start_session_time = -1 ;

	
	public int getIsFirstTimeImpression() {
		return isFirstTimeImpression;
	}

	public void setIsFirstTimeImpression(int isFirstTimeImpression) {
		this.isFirstTimeImpression = isFirstTimeImpression;
	}

	public int getIsShowTodayOption() {
		return isShowTodayOption;
	}

	public void setIsShowTodayOption(int isShowTodayOption) {
		this.isShowTodayOption = isShowTodayOption;
	}

	public int getIsDoConversionTrue() {
		return isDoConversionTrue;
	}

	public void setIsDoConversionTrue(int isDoConversionTrue) {
		this.isDoConversionTrue = isDoConversionTrue;
	}
	
	
	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}


	
	public String getSpace_key() {
		return space_key;
	}

	public void setSpace_key(String space_key) {
		this.space_key = space_key;
	}

	public String getCampaign_id() {
		return campaign_id;
	}

	public void setCampaign_id(String campaign_id) {
		this.campaign_id = campaign_id;
	}

	public int getNotice_count() {
		return notice_count;
	}

	public void setNotice_count(int notice_count) {
		this.notice_count = notice_count;
	}

	public String getLast_time_shown() {
		return last_time_shown;
	}

	public void setLast_time_shown(String last_time_shown) {
		this.last_time_shown = last_time_shown;
	}

	/**
	 * The accessors for notice_history and notice_session_count use a get_ and set_ form, unlike
	 * the other accessors here.
	 */
	public String get_notice_history() {
		return notice_history;
	}

	public void set_notice_history(String notice_history) {
		this.notice_history = notice_history;
	}

	public int get_notice_session_count() {
		return notice_session_count;
	}

	public void set_notice_session_count(int notice_session_count) {
		this.notice_session_count = notice_session_count;
	}

	public int getPrevious_sessionIndex() {
		return previous_sessionIndex;
	}

	public void setPrevious_sessionIndex(int previous_sessionIndex) {
		this.previous_sessionIndex = previous_sessionIndex;
	}

	public long getPrevious_start_session_time() {
		return previous_start_session_time;
	}

	public void setPrevious_start_session_time(long previous_start_session_time) {
		this.previous_start_session_time = previous_start_session_time;
	}
	


}
