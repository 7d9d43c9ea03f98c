package com.app.model.request;

/**
 * Registers the device and opens its session. The device details go with every call (RequestManager).
 */
public class RegisterDeviceRequest {
}
