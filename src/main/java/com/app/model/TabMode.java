/*
 * Holds one tab's settings, fixed at construction except for tabSelectorResId. The five-argument
 * constructor passes selected as false, so only the six-argument form makes a tab start selected.
 * The fragment is kept as given, not copied.
 */
package com.app.model;

import android.support.v4.app.Fragment;

/**
 * One tab of the tab bar: its id, icon and text colour selectors, text, the fragment it shows and
 * whether it starts selected.
 */
public class TabMode {

	private int tabId;

	private int iconSelectorResId;

	private String text;

	private int textColorResId;

	/**
	 * One fragment per tab, kept for the tab's whole life because there is no setter.
	 */
	private Fragment fragment;

	private boolean selected;

	/**
	 * Neither constructor sets it, so it stays 0, a value no resource id takes, until
	 * setTabSelectorResId is called.
	 */
	private int tabSelectorResId;

	public TabMode(int tabId, int iconSelectorResId, String text, int textColorResId, Fragment fragment) {
		this(tabId, iconSelectorResId, text, textColorResId, fragment, false);
	}

	public TabMode(int tabId, int iconSelectorResId, String text, int textColorResId, Fragment fragment, boolean selected) {
		this.tabId = tabId;
		this.iconSelectorResId = iconSelectorResId;
		this.text = text;
		this.textColorResId = textColorResId;
		this.fragment = fragment;
		this.selected = selected;
	}

	public int getTabId() {
		return tabId;
	}

	public int getIconSelectorResId() {
		return iconSelectorResId;
	}

	public String getText() {
		return text;
	}

	public int getTextColorResId() {
		return textColorResId;
	}

	public Fragment getFragment() {
		return fragment;
	}

	public boolean isSelected() {
		return selected;
	}

	public int getTabSelectorResId() {
		return tabSelectorResId;
	}

	public void setTabSelectorResId(int tabSelectorResId) {
		this.tabSelectorResId = tabSelectorResId;
	}
}
