/*
 * Carries the outcome of one recording to subscribers in three public fields that are set by the
 * single constructor and can still be changed.
 */
package com.app.listener;

/**
 * Posted on the EventBus once a voice clip is recorded: its file, its length in seconds, and
 * whether the recorder stopped by itself at the longest length.
 */
public class EventRecordComplete {

	public String filePath;

	public long timeLength;

	public boolean auto;

	public EventRecordComplete(String filePath, long timeLength, boolean auto) {
		this.filePath = filePath;
		this.timeLength = timeLength;
		this.auto = auto;
	}
}
