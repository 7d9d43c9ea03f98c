package com.app.listener;

/**
 * Posted on the EventBus when the message boxes in the local store have changed.
 */
public class RefreshMsgBoxEvent {
}
