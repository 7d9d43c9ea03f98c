/*
 * Carries one count, fixed at construction; its getter is named getMsgCount, like
 * UpdateMsgCountEvent's.
 */
package com.app.listener;

/**
 * Posted on the EventBus with the number of new comments on the current user's topics.
 */
public class UpdateNewTopicCountEvent {

	private int msgCount;

	public UpdateNewTopicCountEvent(int msgCount) {
		this.msgCount = msgCount;
	}

	public int getMsgCount() {
		return msgCount;
	}
}
