/*
 * Carries the phone and the code received for it. Both strings are fixed at construction and only
 * read afterwards.
 */
package com.app.model.request;

/**
 * Logs in with a phone and the SMS code sent to it.
 */
public class UserLoginRequest {

	private String phone;

	private String verifyCode;

	public UserLoginRequest(String phone, String verifyCode) {
		this.phone = phone;
		this.verifyCode = verifyCode;
	}

	public String getPhone() {
		return phone;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

}
