/*
 * Adds a pull-down header and a load-more footer to a ListView and reports both through
 * IXListViewListener. onTouchEvent grows the header content's height with finger moves while the
 * list sits at its top. On release it starts a refresh when that height passes headerHeight, or
 * else collapses the header. The footer is added in setAdapter and starts loading when tapped or
 * when scrolling stops on the last row. The flags refreshing and loading keep each from starting
 * twice until stopRefresh or stopLoadMore; the view also hears its own scrolls and forwards them
 * to any listener given through setOnScrollListener.
 */
package com.app.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.R;

/**
 * A list that refreshes when pulled down from its top (a header tells what a release will do and
 * when it last refreshed) and loads more from its footer (a tap, or scrolling to the end).
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	/** How much of a finger's move the header follows. */
	private static final float PULL_RATIO = 1.8f;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;

	private OnScrollListener scrollListener;

	private final View headerContent;

	private final TextView headerHint;

	private final TextView headerTime;

	private final ProgressBar headerProgress;

	private final View footer;

	private final View footerContent;

	private final TextView footerHint;

	private final ProgressBar footerProgress;

	/**
	 * The height a pull must pass for a release to refresh, and the height the header holds while
	 * refreshing.
	 */
	private final int headerHeight;

	private boolean pullRefreshEnable = true;

	private boolean pullLoadEnable;

	private boolean footerAdded;

	private boolean refreshing;

	private boolean loading;

	/**
	 * Raw screen y of the previous touch event, used to work out each move's delta; it is set back
	 * to -1 when a gesture ends.
	 */
	private float lastY = -1;

	private String normalText = "下拉刷新";

	private String readyText = "松开刷新";

	private String loadingText = "正在刷新...";

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.pull_refresh_header, this, false);
		headerContent = header.findViewById(R.id.header_content);
		headerHint = (TextView) header.findViewById(R.id.header_hint_text);
		headerTime = (TextView) header.findViewById(R.id.header_hint_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.header_progressbar);
		headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		// Added as a header row that cannot be selected, then given zero height, so it takes no
		// room until pulled.
		addHeaderView(header, null, false);
		setVisibleHeight(0);
		footer = inflater.inflate(R.layout.pull_refresh_footer, this, false);
		// Only this first child is hidden, so the footer row stays in the list and keeps its click
		// listener.
		footerContent = ((ViewGroup) footer).getChildAt(0);
		footerHint = (TextView) footer.findViewById(R.id.footer_hint_text);
		footerProgress = (ProgressBar) footer.findViewById(R.id.footer_progressbar);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		footerContent.setVisibility(GONE);
		// Goes to super because the override below only stores the caller's listener.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added ahead of super.setAdapter, and footerAdded keeps repeated setAdapter
		// calls from adding it again.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		setPullLoadFooterView(enable);
	}

	/**
	 * Shows or hides the "load more" footer.
	 */
	public void setPullLoadFooterView(boolean show) {
		// Also resets the hint and hides the spinner, so a footer shown again never appears stuck
		// in loading.
		footerContent.setVisibility(show ? VISIBLE : GONE);
		footerHint.setText("查看更多");
		footerProgress.setVisibility(GONE);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setRefreshNormalText(String text) {
		normalText = text;
		// While refreshing, the header shows the loading text; the new normal text appears at
		// stopRefresh.
		if (!refreshing) {
			headerHint.setText(text);
		}
	}

	public void setRefreshReadyText(String text) {
		readyText = text;
	}

	public void setRefreshLoadingText(String text) {
		loadingText = text;
	}

	/**
	 * The text the header shows while it is being pulled.
	 */
	public void setPullRefreshHintText(String text) {
		setRefreshNormalText(text);
	}

	/**
	 * Shows the header refreshing (with text, or the loading text when it is empty) and asks the
	 * listener to refresh.
	 */
	public void startRefresh(String text) {
		refreshing = true;
		headerHint.setText(text == null || text.isEmpty() ? loadingText : text);
		headerProgress.setVisibility(VISIBLE);
		setVisibleHeight(headerHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	public void stopRefresh() {
		refreshing = false;
		headerProgress.setVisibility(GONE);
		headerHint.setText(normalText);
		setVisibleHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText("查看更多");
		footerProgress.setVisibility(GONE);
	}

	private void startLoadMore() {
		// Loads only when loading is enabled, nothing is loading yet and a listener exists;
		// loading stays true until stopLoadMore.
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footerHint.setText("正在加载...");
			footerProgress.setVisibility(VISIBLE);
			listener.onLoadMore();
		}
	}

	private void setVisibleHeight(int height) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
		// An upward pull can compute a negative height; this clamps it to 0.
		params.height = Math.max(0, height);
		headerContent.setLayoutParams(params);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down.
			float delta = event.getRawY() - lastY;
			lastY = event.getRawY();
			// The header follows moves only while the list is at its top. Once it is partly open,
			// upward moves count too, so the header can be pushed shut.
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerContent.getHeight() > 0 || delta > 0)) {
				// A 90-pixel finger move adds 50 pixels (90 / 1.8), so the header trails the
				// finger.
				setVisibleHeight((int) (headerContent.getLayoutParams().height + delta / PULL_RATIO));
				headerHint.setText(headerContent.getLayoutParams().height > headerHeight ? readyText : normalText);
				// Keeps the growing header row pinned at the top of the list.
				setSelection(0);
			}
			break;
		// Up, cancel and every other action end the gesture.
		default:
			lastY = -1;
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0) {
				// Past headerHeight a release refreshes and the header stays open at headerHeight;
				// below it the header closes.
				if (headerContent.getLayoutParams().height > headerHeight) {
					startRefresh(null);
				} else {
					setVisibleHeight(0);
				}
			}
			break;
		}
		// The event always reaches ListView as well, so ordinary scrolling works alongside the
		// pull.
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount includes the header and footer, so this holds when the footer row is on screen
		// as scrolling stops.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
