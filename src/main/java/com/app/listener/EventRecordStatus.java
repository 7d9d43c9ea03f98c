/*
 * Carries one status text to subscribers; msg is public and can change after posting.
 */
package com.app.listener;

/**
 * Posted on the EventBus while a voice clip is recorded: msg tells the status (too short, time left).
 */
public class EventRecordStatus {

	public String msg;

	public EventRecordStatus(String msg) {
		this.msg = msg;
	}
}
