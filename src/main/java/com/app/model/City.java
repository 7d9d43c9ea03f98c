/*
 * Plain city record that can be serialized and shallow-cloned; GetCityListResponse sorts these by
 * pinyin, gives each an index letter and clones recommended ones into a separate hot group.
 */
package com.app.model;

import java.io.Serializable;

public class City implements Serializable, Cloneable{

	private static final long serialVersionUID = -3503171111792407970L;
	
	private int id;
	
	private String name;
	
	private String pinyin;
	
	private boolean is_active;
	
	private boolean is_recommend; //是否热门
	
	/**
	 * Group header the city is listed under; parse sets it to the upper-case first pinyin letter,
	 * or to the hot-city label on clones.
	 */
	private String cityIndexName;
	
	/**
	 * Starts true; parse turns it off only on the last city of the lettered list.
	 */
	public boolean isShowLine = true;

	@Override
	public City clone() throws CloneNotSupportedException {
		return (City) super.clone();
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public boolean isIs_active() {
		return is_active;
	}

	public void setIs_active(boolean is_active) {
		this.is_active = is_active;
	}

	public boolean isIs_recommend() {
		return is_recommend;
	}

	public void setIs_recommend(boolean is_recommend) {
		this.is_recommend = is_recommend;
	}

	public String getCityIndexName() {
		return cityIndexName;
	}

	public void setCityIndexName(String cityIndexName) {
		this.cityIndexName = cityIndexName;
	}

	public boolean isShowLine() {
		return isShowLine;
	}

	public void setShowLine(boolean isShowLine) {
		this.isShowLine = isShowLine;
	}
	
}
