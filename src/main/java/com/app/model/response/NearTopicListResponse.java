/*
 * Holds one page of nearby topics with total and pageNum, plus the nearby users, their count and
 * the nearby news, all in the same answer. Every field is filled through its setter and stays null
 * or zero until then. Lists are stored as given, not copied.
 */
package com.app.model.response;

import com.app.model.Topic;
import com.app.model.User;
import java.util.ArrayList;

/**
 * A page of topics near a position, with the nearby users and news.
 */
public class NearTopicListResponse {

	private ArrayList<Topic> listTopic;

	private int total;

	/**
	 * A separate long count. Nothing in this class ties it to the size of listNearUser.
	 */
	private long nearUserNum;

	private ArrayList<User> listNearUser;

	private ArrayList<Topic> listNearNews;

	private int pageNum;

	public ArrayList<Topic> getListTopic() {
		return listTopic;
	}

	public void setListTopic(ArrayList<Topic> listTopic) {
		this.listTopic = listTopic;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public long getNearUserNum() {
		return nearUserNum;
	}

	public void setNearUserNum(long nearUserNum) {
		this.nearUserNum = nearUserNum;
	}

	public ArrayList<User> getListNearUser() {
		return listNearUser;
	}

	public void setListNearUser(ArrayList<User> listNearUser) {
		this.listNearUser = listNearUser;
	}

	public ArrayList<Topic> getListNearNews() {
		return listNearNews;
	}

	public void setListNearNews(ArrayList<Topic> listNearNews) {
		this.listNearNews = listNearNews;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

}
