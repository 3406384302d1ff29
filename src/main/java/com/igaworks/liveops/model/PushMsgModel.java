/*
 * One received push message as the stacked notification lists it.
 */
package com.igaworks.liveops.model;

public class PushMsgModel {

	private int ck;
	private String title;
	private String msg;
	private long receive_time;

	public PushMsgModel(int ck, String title, String msg, long receive_time) {
		this.ck = ck;
		this.title = title;
		this.msg = msg;
		this.receive_time = receive_time;
	}

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public long getReceive_time() {
		return receive_time;
	}
}
