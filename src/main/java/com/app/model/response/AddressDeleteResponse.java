/*
 * Holds only an integer state, which stays 0, not success, until it is set.
 */
package com.app.model.response;

/**
 * Result of taking back a collected place; state 1 is success.
 */
public class AddressDeleteResponse {

	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
