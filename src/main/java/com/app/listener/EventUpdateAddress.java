/*
 * Carries the chosen Address, fixed at construction; subscribers get the same object, not a copy.
 */
package com.app.listener;

import com.app.model.Address;

/**
 * Posted on the EventBus when the user has chosen another place.
 */
public class EventUpdateAddress {

	private Address address;

	public EventUpdateAddress(Address address) {
		this.address = address;
	}

	public Address getAddress() {
		return address;
	}
}
