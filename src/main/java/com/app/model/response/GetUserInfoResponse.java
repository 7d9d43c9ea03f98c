/*
 * Holds the user and a list of their topics in two fields filled by setters. Both stay null until
 * set and are stored as given.
 */
package com.app.model.response;

import com.app.model.Topic;
import com.app.model.User;
import java.util.ArrayList;

/**
 * A user and their last topics.
 */
public class GetUserInfoResponse {

	private User user;

	private ArrayList<Topic> listTopic;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ArrayList<Topic> getListTopic() {
		return listTopic;
	}

	public void setListTopic(ArrayList<Topic> listTopic) {
		this.listTopic = listTopic;
	}

}
