/*
 * Reply pairing an int state code with one TopicChatItem, both left exactly as set by whoever
 * fills them.
 */
package com.app.model.response;

import com.app.model.TopicChatItem;

public class CommentTopicChatItemResponse {
	
	private int state; //状态码
	private TopicChatItem topicChatItem;
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public TopicChatItem getTopicChatItem() {
		return topicChatItem;
	}
	public void setTopicChatItem(TopicChatItem topicChatItem) {
		this.topicChatItem = topicChatItem;
	}

}
