/*
 * Holds the topic and one page of its comments in two separate fields. Each stays null until its
 * setter runs, and the list is stored as given rather than copied.
 */
package com.app.model.response;

import com.app.model.Topic;
import com.app.model.TopicChatItem;
import java.util.ArrayList;

/**
 * A topic and a page of its comments.
 */
public class GetTopicChatResponse {

	private Topic topic;

	private ArrayList<TopicChatItem> listTopicChatItem;

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public ArrayList<TopicChatItem> getListTopicChatItem() {
		return listTopicChatItem;
	}

	public void setListTopicChatItem(ArrayList<TopicChatItem> listTopicChatItem) {
		this.listTopicChatItem = listTopicChatItem;
	}

}
