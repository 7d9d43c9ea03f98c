/*
 * Inflates the title bar layout once and keeps its three views, which the setters then fill and
 * wire. Each setter wraps the given listener in a view click listener that skips a null listener.
 * The title has two paths: setTitleNameOnClickListener stores its listener in titleListener, and
 * setOnDoubleClick puts a gesture detector on the title's touches that sends single taps to
 * titleListener and double taps to its own listener. All setters use the fields set in
 * onCreateView, so the view must exist before any of them is called.
 */
package com.app.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;

/**
 * The title bar each screen places with a fragment tag: a title (which may be tapped, with an icon
 * beside it, or double-tapped), a left button and a right button (a picture or a text).
 */
public class ActionBarFragment extends Fragment {

	private ImageView leftButton;

	private TextView titleName;

	private Button rightButton;

	private IActionBarTitleBtnOnClickListener titleListener;

	public interface IActionBarLeftOnClickListener {
		void onClick(View view);
	}

	public interface IActionBarRightBtnOnClickListener {
		void onClick(View view);
	}

	public interface IActionBarTitleBtnOnClickListener {
		void onClick(View view);
	}

	public interface IActionBarTitleOnDoubleClickListener {
		void onDoubleClick();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without attaching it, because the fragment manager adds the
		// returned view to container itself.
		View view = inflater.inflate(R.layout.action_bar_title, container, false);
		leftButton = (ImageView) view.findViewById(R.id.btn_left);
		titleName = (TextView) view.findViewById(R.id.title_name);
		rightButton = (Button) view.findViewById(R.id.btn_right);
		return view;
	}

	public void setTitleName(String title) {
		titleName.setText(title);
	}

	public void setLeftBtnImage(int resId, final IActionBarLeftOnClickListener listener) {
		leftButton.setImageResource(resId);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public void setRightBtnImage(int resId, IActionBarRightBtnOnClickListener listener) {
		// The text is cleared so that only the background picture shows.
		rightButton.setText("");
		rightButton.setBackgroundResource(resId);
		showRightButton(listener);
	}

	/**
	 * Changes the right button's text and keeps its listener.
	 */
	public void setRightBtnName(String name) {
		rightButton.setText(name);
	}

	public void setRightBtnName(String name, IActionBarRightBtnOnClickListener listener) {
		rightButton.setText(name);
		showRightButton(listener);
	}

	private void showRightButton(final IActionBarRightBtnOnClickListener listener) {
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
	}

	public void setRightBtnColor(int color) {
		rightButton.setTextColor(color);
	}

	/**
	 * An icon at the right of the right button's text.
	 */
	public void setRightBtnIcon(int resId) {
		rightButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
	}

	public void setRightBtnMarginRight(int px) {
		// The cast holds only while the button's parent is a LinearLayout; the params are set back
		// so the new margin takes effect in the next layout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rightButton.getLayoutParams();
		params.rightMargin = px;
		rightButton.setLayoutParams(params);
	}

	/**
	 * Makes the title a button with iconRes at its right; 0 and null take both away.
	 */
	public void setTitleNameOnClickListener(int iconRes, final IActionBarTitleBtnOnClickListener listener) {
		// Also kept in a field, so the double-tap detector's single tap can call it.
		titleListener = listener;
		titleName.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconRes, 0);
		titleName.setOnClickListener(listener == null ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
			}
		});
	}

	/**
	 * Hears a double tap on the title. A single tap then goes to the title's click listener once
	 * it is sure not to be the first of two.
	 */
	public void setOnDoubleClick(final IActionBarTitleOnDoubleClickListener listener) {
		final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// The value onDown returns becomes onTouch's return value, so true keeps the rest
				// of the gesture coming to the title; with false the later events would not arrive
				// and no tap would be seen.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// titleListener is read at tap time, so a listener set after this call is still
				// used.
				if (titleListener != null) {
					titleListener.onClick(titleName);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// This listener is called without a null check, so it must not be null.
				listener.onDoubleClick();
				return true;
			}
		});
		titleName.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A true result consumes the touch, so the title's own click listener no longer
				// fires; single taps reach titleListener only through onSingleTapConfirmed, after
				// the double-tap wait.
				return detector.onTouchEvent(event);
			}
		});
	}
}
