/*
 * Carries the other user's id as a long and the lastTime cursor as a string, both fixed at
 * construction.
 */
package com.app.model.request;

/**
 * Asks for the messages with a user newer than lastTime.
 */
public class GetMsgListRequest {

	private long uid;

	private String lastTime;

	public GetMsgListRequest(long uid, String lastTime) {
		this.uid = uid;
		this.lastTime = lastTime;
	}

	public long getUid() {
		return uid;
	}

	public String getLastTime() {
		return lastTime;
	}

}
