package com.app.listener;

/**
 * Posted on the EventBus when the nearby feed should reload.
 */
public class EventRefreshNearTopic {
}
