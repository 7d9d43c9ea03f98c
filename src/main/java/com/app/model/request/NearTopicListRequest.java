/*
 * Carries a position as float latitude and longitude, an integer type, and the page number and
 * size. Every value is fixed at construction, so asking for another page builds a new object.
 */
package com.app.model.request;

/**
 * Asks for topics near a position, a page at a time.
 */
public class NearTopicListRequest {

	private float lat;

	private float lng;

	private int type;

	private int pageNum;

	private int pageSize;

	public NearTopicListRequest(float lat, float lng, int type, int pageNum, int pageSize) {
		this.lat = lat;
		this.lng = lng;
		this.type = type;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	public int getType() {
		return type;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

}
