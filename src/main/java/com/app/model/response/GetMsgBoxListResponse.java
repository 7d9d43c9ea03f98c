/*
 * Holds the changed boxes and the lastTime string to send in the next GetMsgBoxListRequest. Both
 * fields stay null until their setters run.
 */
package com.app.model.response;

import com.app.model.MsgBox;
import java.util.ArrayList;

/**
 * The caller's changed message boxes and the new lastTime cursor.
 */
public class GetMsgBoxListResponse {

	private String lastTime;

	private ArrayList<MsgBox> listMsgBox;

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public ArrayList<MsgBox> getListMsgBox() {
		return listMsgBox;
	}

	public void setListMsgBox(ArrayList<MsgBox> listMsgBox) {
		this.listMsgBox = listMsgBox;
	}

}
