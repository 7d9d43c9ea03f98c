/*
 * Carries the latitude and longitude of one position as floats, both fixed at construction and
 * only read afterwards.
 */
package com.app.model.request;

/**
 * Asks for the place nearest a position.
 */
public class AddressAnalysisRequest {

	private float lat;

	private float lng;

	public AddressAnalysisRequest(float lat, float lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

}
