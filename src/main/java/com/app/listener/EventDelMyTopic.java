package com.app.listener;

/**
 * Posted on the EventBus when the current user has deleted one of their topics.
 */
public class EventDelMyTopic {
}
