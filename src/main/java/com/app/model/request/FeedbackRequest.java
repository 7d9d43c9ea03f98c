/*
 * Carries the feedback content with two integers, type and fid. All are set once at construction
 * and only read afterwards.
 */
package com.app.model.request;

/**
 * Sends feedback text.
 */
public class FeedbackRequest {

	private int type;

	private String content;

	private int fid;

	public FeedbackRequest(int type, String content, int fid) {
		this.type = type;
		this.content = content;
		this.fid = fid;
	}

	public int getType() {
		return type;
	}

	public String getContent() {
		return content;
	}

	public int getFid() {
		return fid;
	}

}
