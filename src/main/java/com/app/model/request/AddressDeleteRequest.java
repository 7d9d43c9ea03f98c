/*
 * Request body wrapping one NewAddress to delete, set through the constructor or replaced by the
 * setter.
 */
package com.app.model.request;

import com.app.model.NewAddress;

public class AddressDeleteRequest {

	private NewAddress address;

	public AddressDeleteRequest(NewAddress address){
		this.address = address;
	}
	
	public NewAddress getAddress() {
		return address;
	}

	public void setAddress(NewAddress address) {
		this.address = address;
	}
	
}
