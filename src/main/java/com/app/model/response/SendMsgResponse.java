/*
 * Holds the send result. isSucceed and msg tell whether the message went through, while lastTime
 * and listMsg bring back messages of the conversation.
 */
package com.app.model.response;

import com.app.model.Message;
import java.util.ArrayList;

/**
 * Result of sending a message: isSucceed 0 is a refusal with msg; the messages newer than the given lastTime.
 */
public class SendMsgResponse {

	/**
	 * An int, not a boolean, that defaults to 0. An answer that was never filled therefore reads
	 * as a refusal.
	 */
	private int isSucceed;

	private String msg;

	private String lastTime;

	private ArrayList<Message> listMsg;

	public int getIsSucceed() {
		return isSucceed;
	}

	public void setIsSucceed(int isSucceed) {
		this.isSucceed = isSucceed;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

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

}
