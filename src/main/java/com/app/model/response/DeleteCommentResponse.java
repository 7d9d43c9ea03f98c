/*
 * Holds only an integer state, which stays 0, not success, until it is set.
 */
package com.app.model.response;

/**
 * Result of deleting a comment; state 1 is success.
 */
public class DeleteCommentResponse {

	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
