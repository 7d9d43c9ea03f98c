/*
 * Request body wrapping one NewAddress to collect, stored by the constructor and replaceable
 * through the setter.
 */
package com.app.model.request;

import com.app.model.NewAddress;

public class AddressCollectRequest {

	private NewAddress address;

	public AddressCollectRequest(NewAddress address){
		this.address = address;
	}
	
	public NewAddress getAddress() {
		return address;
	}

	public void setAddress(NewAddress address) {
		this.address = address;
	}
	
}
