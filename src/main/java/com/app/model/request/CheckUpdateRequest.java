package com.app.model.request;

/**
 * Asks whether a newer version than the caller's exists. The version goes with every call (RequestManager).
 */
public class CheckUpdateRequest {
}
