/*
 * Carries a city, the caller's latitude and longitude as floats, and a key word. All four are
 * fixed at construction and read back through getters only.
 */
package com.app.model.request;

/**
 * Searches the places of a city whose name holds the key word.
 */
public class AddressSearchRequest {

	private String city;

	private float lat;

	private float lng;

	private String keyword;

	public AddressSearchRequest(String city, float lat, float lng, String keyword) {
		this.city = city;
		this.lat = lat;
		this.lng = lng;
		this.keyword = keyword;
	}

	public String getCity() {
		return city;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	public String getKeyword() {
		return keyword;
	}

}
