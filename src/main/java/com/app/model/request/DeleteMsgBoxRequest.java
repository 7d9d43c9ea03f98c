/*
 * Carries only the uid string of the other user in the box.
 */
package com.app.model.request;

/**
 * Deletes the caller's message box with a user.
 */
public class DeleteMsgBoxRequest {

	private String uid;

	public DeleteMsgBoxRequest(String uid) {
		this.uid = uid;
	}

	public String getUid() {
		return uid;
	}

}
