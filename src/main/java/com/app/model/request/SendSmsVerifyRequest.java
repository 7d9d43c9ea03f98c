/*
 * Carries only the phone number as a string, fixed at construction.
 */
package com.app.model.request;

/**
 * Asks for an SMS login code for a phone.
 */
public class SendSmsVerifyRequest {

	private String phone;

	public SendSmsVerifyRequest(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

}
