/*
 * Serializable bean with only the five place fields of Address, leaving out isCollected and
 * isCurrentAddress. Its names and types match Address's city, community, address, lat and lng, so
 * values can be copied across field by field; renaming one on either side breaks that match.
 */
package com.app.model;

import java.io.Serializable;

/**
 * The place fields of an Address as they are sent to the server (filled by Tools.copyObject).
 */
public class NewAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private String city;

	private String community;

	private String address;

	private float lat;

	private float lng;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLng() {
		return lng;
	}

	public void setLng(float lng) {
		this.lng = lng;
	}

}
