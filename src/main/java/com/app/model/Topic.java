/*
 * Serializable bean for one feed row, so a whole topic with its user, pictures and news part
 * travels as one serialized object. The server's fields and the two client-side flags sit side by
 * side; every object field starts null and every number 0 until set.
 */
package com.app.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A topic near the user. categoryId 1 is a user's topic, 2 a news item with its ExtNews, 0 the empty-list placeholder row.
 * isCollect 1 means praised by the current user; lastNews and expandText are client-side display state.
 */
public class Topic implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The topic's key, the same kind of id that an Aps of type 3 carries.
	 */
	private long id;

	private User user;

	private String desc;

	/**
	 * Null until set, so a topic without pictures may hold null rather than an empty list; readers
	 * must check for both.
	 */
	private ArrayList<Image> listImage;

	private long date;

	/**
	 * Plain text here, not an Address object.
	 */
	private String address;

	private int categoryId;

	private ExtNews extNews;

	/**
	 * An int flag beside collectNum's count; changing one without the other leaves the two out of
	 * step.
	 */
	private int isCollect;

	private long collectNum;

	private long personalLetterNum;

	private int isSelfRelease;

	private int advertType;

	private int displayStyle;

	private int mark;

	/**
	 * Not transient, so it is still carried when a Topic is serialized, along with expandText.
	 */
	private boolean lastNews;

	/**
	 * False on every new instance, and no method here resets it.
	 */
	private boolean expandText;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public ArrayList<Image> getListImage() {
		return listImage;
	}

	public void setListImage(ArrayList<Image> listImage) {
		this.listImage = listImage;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public ExtNews getExtNews() {
		return extNews;
	}

	public void setExtNews(ExtNews extNews) {
		this.extNews = extNews;
	}

	public int getIsCollect() {
		return isCollect;
	}

	public void setIsCollect(int isCollect) {
		this.isCollect = isCollect;
	}

	public long getCollectNum() {
		return collectNum;
	}

	public void setCollectNum(long collectNum) {
		this.collectNum = collectNum;
	}

	public long getPersonalLetterNum() {
		return personalLetterNum;
	}

	public void setPersonalLetterNum(long personalLetterNum) {
		this.personalLetterNum = personalLetterNum;
	}

	public int getIsSelfRelease() {
		return isSelfRelease;
	}

	public void setIsSelfRelease(int isSelfRelease) {
		this.isSelfRelease = isSelfRelease;
	}

	public int getAdvertType() {
		return advertType;
	}

	public void setAdvertType(int advertType) {
		this.advertType = advertType;
	}

	public int getDisplayStyle() {
		return displayStyle;
	}

	public void setDisplayStyle(int displayStyle) {
		this.displayStyle = displayStyle;
	}

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public boolean isLastNews() {
		return lastNews;
	}

	public void setLastNews(boolean lastNews) {
		this.lastNews = lastNews;
	}

	public boolean isExpandText() {
		return expandText;
	}

	public void setExpandText(boolean expandText) {
		this.expandText = expandText;
	}

}
