/*
 * Carries the topic id with the paging values pageNum and pageSize. All are fixed at construction
 * and read through getters only.
 */
package com.app.model.request;

/**
 * Asks for a topic and a page of its comments.
 */
public class GetTopicChatRequest {

	private long topicId;

	private int pageNum;

	private int pageSize;

	public GetTopicChatRequest(long topicId, int pageNum, int pageSize) {
		this.topicId = topicId;
		this.pageNum = pageNum;
		this.pageSize = pageSize;
	}

	public long getTopicId() {
		return topicId;
	}

	public int getPageNum() {
		return pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

}
