/*
 * Orders cities by pinyin after upper-casing both sides, so case is ignored; a city with null
 * pinyin throws NullPointerException.
 */
package com.app.model;

import java.io.Serializable;
import java.util.Comparator;

public class CityComparator implements Comparator<City>, Serializable{

	private static final long serialVersionUID = 8424747182322113169L;

	@Override
	public int compare(City city1, City city2) {
		String left = city1.getPinyin().toUpperCase();
		String right = city2.getPinyin().toUpperCase();
		return left.compareTo(right);
	}
}
