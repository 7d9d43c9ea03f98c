/*
 * Carries one unread count, fixed at construction and read with getMsgCount.
 */
package com.app.listener;

/**
 * Posted on the EventBus with the number of unread message boxes.
 */
public class UpdateMsgCountEvent {

	private int msgCount;

	public UpdateMsgCountEvent(int msgCount) {
		this.msgCount = msgCount;
	}

	public int getMsgCount() {
		return msgCount;
	}
}
