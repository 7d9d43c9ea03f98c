/*
 * Serializable bean joining a comment's author, its content and an own-comment flag, so one
 * comment travels as one serialized object.
 */
package com.app.model;

import java.io.Serializable;

/**
 * A comment on a topic; isSelfRelease 1 marks the current user's own.
 */
public class TopicChatItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private User user;

	/**
	 * The content lives in this nested object; it is null until set, and while null there is no
	 * type to read.
	 */
	private TopicChatDetailItem topicChatDetailItem;

	private int isSelfRelease;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public TopicChatDetailItem getTopicChatDetailItem() {
		return topicChatDetailItem;
	}

	public void setTopicChatDetailItem(TopicChatDetailItem topicChatDetailItem) {
		this.topicChatDetailItem = topicChatDetailItem;
	}

	public int getIsSelfRelease() {
		return isSelfRelease;
	}

	public void setIsSelfRelease(int isSelfRelease) {
		this.isSelfRelease = isSelfRelease;
	}

}
