/*
 * Holds a list of chat messages together with one User and a last-time string; the getter returns
 * the stored ArrayList itself, so callers change the same list.
 */
package com.app.model.response;

import com.app.model.Message;
import com.app.model.User;

import java.util.ArrayList;

public class GetMsgListResponse {
	private String lastTime;
	private ArrayList<Message> listMsg;
	private User user;
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public ArrayList<Message> getListMsg() {
		return listMsg;
	}
	public void setListMsg(ArrayList<Message> listMsg) {
		this.listMsg = listMsg;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}

}
