/*
 * Carries only the id, as a long, of the user to look up.
 */
package com.app.model.request;

/**
 * Asks for a user and their last topics.
 */
public class GetUserInfoRequest {

	private long userId;

	public GetUserInfoRequest(long userId) {
		this.userId = userId;
	}

	public long getUserId() {
		return userId;
	}

}
