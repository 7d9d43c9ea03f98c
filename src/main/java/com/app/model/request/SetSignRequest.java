/*
 * Carries only the new signature text, fixed at construction.
 */
package com.app.model.request;

/**
 * Sets the caller's signature.
 */
public class SetSignRequest {

	private String sign;

	public SetSignRequest(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

}
