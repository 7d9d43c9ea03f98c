/*
 * Holds only the logged-in User, which is null until the setter fills it.
 */
package com.app.model.response;

import com.app.model.User;

/**
 * The user a login opened the session for.
 */
public class UserLoginResponse {

	private User user;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
