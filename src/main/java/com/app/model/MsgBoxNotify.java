/*
 * Count and latest time for new message-box items, held inside CheckNotifyResponse.
 */
package com.app.model;

public class MsgBoxNotify {

	private int newNum;
	
	private String lastTime;

	public int getNewNum() {
		return newNum;
	}

	public void setNewNum(int newNum) {
		this.newNum = newNum;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
}
