/*
 * Serializable bean for a place, so it can travel as one serialized object and be held as
 * BaseApplication's current address; every field starts null or 0 until set.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A place: its city, community (the short name), full address and position. isCollected 1 marks a
 * place in the user's collection, isCurrentAddress 1 the row of the current position.
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	private String city;

	private String community;

	private String address;

	/**
	 * Latitude and longitude are floats, the same type BasePreferences stores the position in.
	 */
	private float lat;

	private float lng;

	/**
	 * Both flags are ints, not booleans, and are 0 until set.
	 */
	private int isCollected;

	private int isCurrentAddress;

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

	/**
	 * The full address.
	 */
	public String getAddres() {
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

	public int getIsCollected() {
		return isCollected;
	}

	public void setIsCollected(int isCollected) {
		this.isCollected = isCollected;
	}

	public int getIsCurrentAddress() {
		return isCurrentAddress;
	}

	public void setIsCurrentAddress(int isCurrentAddress) {
		this.isCurrentAddress = isCurrentAddress;
	}

	/**
	 * The place as text: city, community and full address; empty when the address holds no place.
	 */
	@Override
	public String toString() {
		// Joins the parts with no separator and skips nulls: city "X", community null and address
		// "Y" give "XY"; all three null give an empty string.
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { city, community, address }) {
			if (part != null) {
				text.append(part);
			}
		}
		return text.toString();
	}
}
