/*
 * Hands out greenrobot's default EventBus, so all registering and posting share one bus.
 */
package com.app.util;

import de.greenrobot.event.EventBus;

/**
 * The app's event bus: subscribers get events in onEventMainThread(Event) on the main thread.
 */
public class EventBusHelper {

	public static EventBus getDefault() {
		return EventBus.getDefault();
	}
}
