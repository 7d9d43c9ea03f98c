/*
 * Holds only an integer state, which is 0, not success, until set.
 */
package com.app.model.response;

/**
 * Result of a report; state 1 is success.
 */
public class UserReportResponse {

	private int state;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
