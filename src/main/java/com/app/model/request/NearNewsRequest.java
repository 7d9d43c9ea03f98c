/*
 * Carries a position as float latitude and longitude, with a page number and a page size. Nothing
 * has a setter, so each new page needs a new object.
 */
package com.app.model.request;

/**
 * Asks for news near a position, a page at a time.
 */
public class NearNewsRequest {

	private float lat;

	private float lng;

	private int pageNum;

	private int pageSize;

	public NearNewsRequest(float lat, float lng, int pageNum, int pageSize) {
		this.lat = lat;
		this.lng = lng;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	public float getLat() {
		return lat;
	}

	public float getLng() {
		return lng;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

}
