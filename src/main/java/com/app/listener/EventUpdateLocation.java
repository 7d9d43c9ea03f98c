package com.app.listener;

/**
 * Posted on the EventBus when the device position has been updated.
 */
public class EventUpdateLocation {
}
