package com.app.listener;

/**
 * Posted on the EventBus when a user has logged in.
 */
public class EventLoginSuccess {
}
