/*
 * Request pairing a topic's long id with an int action code; both are stored as given with no
 * range checks.
 */
package com.app.model.request;

public class CollectTopicRequest {
	
	private long topicId;
	private int actionId;
	
	public CollectTopicRequest(long topicId, int actionId){
		this.topicId = topicId;
		this.actionId = actionId;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
}
