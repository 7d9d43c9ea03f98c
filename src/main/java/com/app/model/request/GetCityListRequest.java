/*
 * Carries only an integer type, fixed at construction.
 */
package com.app.model.request;

/**
 * Asks for the city list.
 */
public class GetCityListRequest {

	private int type;

	public GetCityListRequest(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

}
