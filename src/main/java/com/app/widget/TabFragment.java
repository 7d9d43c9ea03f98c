/*
 * Builds a bottom tab bar inside this fragment's view and shows one child fragment per tab in a
 * shared container. creatTab must run after onCreateView, since it finds the bar through
 * getView(). It adds every fragment hidden in one committed transaction and then selects one.
 * select shows only the chosen fragment, checks only its button and calls the listener only when
 * the index changes. setShowTab and showMessageNum find tabs by tab id.
 */
package com.app.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.R;
import com.app.model.TabMode;

import java.util.ArrayList;

/**
 * The tab bar at the foot of the home screen: one tab per TabMode, each showing its fragment in
 * the content area above, a badge with a count, and a listener told of each tab selected (the
 * first one too).
 */
public class TabFragment extends Fragment {

	private final ArrayList<TabMode> tabs = new ArrayList<TabMode>();

	/**
	 * The inflated tab views, kept in the same order as tabs so that one index reaches both.
	 */
	private final ArrayList<View> items = new ArrayList<View>();

	private IFocusChangeListener listener;

	/**
	 * -1 before any selection, so the first select always reaches the listener.
	 */
	private int selected = -1;

	public interface IFocusChangeListener {
		void OnFocusChange(int id, int tabIndex);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_layout, container, false);
	}

	/**
	 * Builds one tab per TabMode and selects the one marked selected (or the first).
	 */
	public void creatTab(FragmentActivity activity, ArrayList<TabMode> tabModes, IFocusChangeListener listener) {
		this.listener = listener;
		tabs.clear();
		tabs.addAll(tabModes);
		LinearLayout bar = (LinearLayout) getView().findViewById(R.id.tabs_rg);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		int first = 0;
		for (int i = 0; i < tabs.size(); i++) {
			final TabMode tab = tabs.get(i);
			final int index = i;
			View item = activity.getLayoutInflater().inflate(R.layout.tab_item_layout, bar, false);
			RadioButton button = (RadioButton) item.findViewById(R.id.tab_rb);
			button.setText(tab.getText());
			button.setCompoundDrawablesWithIntrinsicBounds(0, tab.getIconSelectorResId(), 0, 0);
			button.setTextColor(getResources().getColorStateList(tab.getTextColorResId()));
			if (tab.getTabSelectorResId() != 0) {
				button.setBackgroundResource(tab.getTabSelectorResId());
			}
			button.setTag(R.id.tab_index, index);
			button.setTag(R.id.tab_mode_obj, tab);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			bar.addView(item);
			items.add(item);
			ft.add(R.id.tab_content_pager, tab.getFragment());
			ft.hide(tab.getFragment());
			// The last tab marked selected wins; if none is marked, tab 0 is chosen.
			first = tab.isSelected() ? i : first;
		}
		// Committed at once so the fragments exist before select's transaction shows one of them.
		ft.commitNowAllowingStateLoss();
		select(first);
	}

	private void select(int index) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.size(); i++) {
			((RadioButton) items.get(i).findViewById(R.id.tab_rb)).setChecked(i == index);
			if (i == index) {
				ft.show(tabs.get(i).getFragment());
			} else {
				ft.hide(tabs.get(i).getFragment());
			}
		}
		ft.commitNowAllowingStateLoss();
		// Selecting the current tab again still refreshes the buttons and fragments, but does not
		// tell the listener again.
		if (selected != index) {
			selected = index;
			if (listener != null) {
				listener.OnFocusChange(tabs.get(index).getTabId(), index);
			}
		}
	}

	/**
	 * Selects the tab of tabId.
	 */
	public void setShowTab(int tabId) {
		for (int i = 0; i < tabs.size(); i++) {
			// There is no break, so if two tabs share an id each is selected in turn and the last
			// one stays.
			if (tabs.get(i).getTabId() == tabId) {
				select(i);
			}
		}
	}

	/**
	 * Shows count on the tab of tabId; 0 hides the badge.
	 */
	public void showMessageNum(int tabId, int count) {
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getTabId() == tabId) {
				TextView badge = (TextView) items.get(i).findViewById(R.id.tab_new_msg_num);
				// A count above 99 reads 99+, so 150 shows as 99+; a zero or negative count hides
				// the badge.
				badge.setText(count > 99 ? "99+" : String.valueOf(count));
				badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}
		}
	}
}
