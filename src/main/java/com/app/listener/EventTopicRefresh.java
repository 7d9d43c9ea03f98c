/*
 * Carries one flag, fixed at construction, which subscribers read through isRefresh.
 */
package com.app.listener;

/**
 * Posted on the EventBus to refresh a topic list; refresh says whether to reload it.
 */
public class EventTopicRefresh {

	private boolean refresh;

	public EventTopicRefresh(boolean refresh) {
		this.refresh = refresh;
	}

	public boolean isRefresh() {
		return refresh;
	}
}
