/*
 * Holds one page of nearby news as Topic objects, plus an int total. The list stays null and total
 * stays 0 until their setters run.
 */
package com.app.model.response;

import com.app.model.Topic;
import java.util.ArrayList;

/**
 * A page of news near a position.
 */
public class NearNewsResponse {

	private ArrayList<Topic> listNearNews;

	private int total;

	public ArrayList<Topic> getListNearNews() {
		return listNearNews;
	}

	public void setListNearNews(ArrayList<Topic> listNearNews) {
		this.listNearNews = listNearNews;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

}
