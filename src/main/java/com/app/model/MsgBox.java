/*
 * Maps one row of the db_msgbox table, keyed by uid, for the local message store. The user and
 * message objects and their JSON text are set separately, so code that changes one must also
 * update the other to keep them in step.
 */
package com.app.model;

import com.app.util.db.annotation.sqlite.Id;
import com.app.util.db.annotation.sqlite.Table;

/**
 * A message box: the conversation with one user, its last message and read state (isRead 0 unread, 1 read).
 * time is epoch ms as text. user and message are stored as JSON text in userJson and messageJson.
 */
@Table(name = "db_msgbox")
public class MsgBox {

	/**
	 * The primary key: saving another box with the same uid addresses the same row.
	 */
	@Id(column = "uid")
	private String uid;

	private int isRead;

	/**
	 * Stored as text, so sorting this column compares strings; epoch ms values with the same digit
	 * count still sort in time order.
	 */
	private String time;

	private String userJson;

	private String messageJson;

	private User user;

	private Message message;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUserJson() {
		return userJson;
	}

	public void setUserJson(String userJson) {
		this.userJson = userJson;
	}

	public String getMessageJson() {
		return messageJson;
	}

	public void setMessageJson(String messageJson) {
		this.messageJson = messageJson;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Message getMessage() {
		return message;
	}

	public void setMessage(Message message) {
		this.message = message;
	}

}
