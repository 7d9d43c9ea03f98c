/*
 * Tracks in shownBefore whether onVisible has run, and calls it from whichever of the two
 * lifecycle hooks first finds the view present and the fragment not hidden.
 */
package com.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment told when it is shown: onVisible(true) the first time its view exists while it is
 * shown, onVisible(false) each later time it is shown again.
 */
public class BaseFragment extends Fragment {

	private boolean shownBefore;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isHidden()) {
			shown();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// getView is checked so that a show before the view exists is left to onActivityCreated.
		if (!hidden && getView() != null) {
			shown();
		}
	}

	private void shown() {
		boolean first = !shownBefore;
		shownBefore = true;
		onVisible(first);
	}

	protected void onVisible(boolean isInit) {
	}
}
