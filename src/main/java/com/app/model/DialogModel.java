/*
 * Bean a dialog is built from; each field starts null or 0 until set, and nothing here checks that
 * a title, message or buttons are present.
 */
package com.app.model;

import java.util.ArrayList;

/**
 * What a NotificationDialog shows: title, message (HTML) and one button per text.
 */
public class DialogModel {

	private String notifTitle;

	private String notifMessage;

	/**
	 * Stored and returned as the same list, so later changes the caller makes to it show up here
	 * too.
	 */
	private ArrayList<String> listButtonText;

	private int notifType;

	public String getNotifTitle() {
		return notifTitle;
	}

	public void setNotifTitle(String notifTitle) {
		this.notifTitle = notifTitle;
	}

	public String getNotifMessage() {
		return notifMessage;
	}

	public void setNotifMessage(String notifMessage) {
		this.notifMessage = notifMessage;
	}

	public ArrayList<String> getListButtonText() {
		return listButtonText;
	}

	public void setListButtonText(ArrayList<String> listButtonText) {
		this.listButtonText = listButtonText;
	}

	public int getNotifType() {
		return notifType;
	}

	public void setNotifType(int notifType) {
		this.notifType = notifType;
	}

}
