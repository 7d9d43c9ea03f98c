package com.app.listener;

/**
 * Posted on the EventBus when the current user's details have changed.
 */
public class EventUpdateMyInfo {
}
