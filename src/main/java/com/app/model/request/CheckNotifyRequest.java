/*
 * Request holding only the message-box last-time string, passed in through the constructor and
 * kept as given.
 */
package com.app.model.request;

public class CheckNotifyRequest {
	private String msgBoxLastTime;

	public CheckNotifyRequest(String msgBoxLastTime) {
		this.msgBoxLastTime = msgBoxLastTime;
	}

	public String getMsgBoxLastTime() {
		return msgBoxLastTime;
	}

	public void setMsgBoxLastTime(String msgBoxLastTime) {
		this.msgBoxLastTime = msgBoxLastTime;
	}
}
