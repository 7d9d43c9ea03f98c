/*
 * Carries the lastTime cursor as a string, with a page number and a page size.
 * GetMsgBoxListResponse returns the next lastTime string for a later call.
 */
package com.app.model.request;

/**
 * Asks for the caller's message boxes changed since lastTime.
 */
public class GetMsgBoxListRequest {

	private String lastTime;

	private int pageNum;

	private int pageSize;

	public GetMsgBoxListRequest(String lastTime, int pageNum, int pageSize) {
		this.lastTime = lastTime;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	public String getLastTime() {
		return lastTime;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

}
