/*
 * Holds one page of nearby users and an int total. The list stays null and total stays 0 until
 * their setters run.
 */
package com.app.model.response;

import com.app.model.User;
import java.util.ArrayList;

/**
 * A page of users near a position.
 */
public class NearUserResponse {

	private ArrayList<User> listUser;

	private int total;

	public ArrayList<User> getListUser() {
		return listUser;
	}

	public void setListUser(ArrayList<User> listUser) {
		this.listUser = listUser;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
