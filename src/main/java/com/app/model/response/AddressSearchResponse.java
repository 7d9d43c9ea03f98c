/*
 * Holds the places found as one list. The list stays null until setListAddress fills it, and it is
 * stored as given.
 */
package com.app.model.response;

import com.app.model.Address;
import java.util.ArrayList;

/**
 * Places found by a search.
 */
public class AddressSearchResponse {

	private ArrayList<Address> listAddress;

	public ArrayList<Address> getListAddress() {
		return listAddress;
	}

	public void setListAddress(ArrayList<Address> listAddress) {
		this.listAddress = listAddress;
	}

}
