/*
 * Carries only the id of the topic to delete, fixed at construction.
 */
package com.app.model.request;

/**
 * Deletes one of the caller's topics.
 */
public class DeleteTopicRequest {

	private long topicId;

	public DeleteTopicRequest(long topicId) {
		this.topicId = topicId;
	}

	public long getTopicId() {
		return topicId;
	}

}
