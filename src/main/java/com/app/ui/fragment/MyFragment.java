/*
 * Loads the current user's topics from the server through RequestApiData, with itself as the
 * callback, and onSuccess fills the topics list that TopicAdapter reads. seenComments holds the
 * comment count last seen for each topic and outlives each reload; a row is marked while its
 * topic's count is above that. Reloads run each time the tab is shown, through BaseFragment's
 * onVisible, and on several bus events. The unread private message count comes from the database
 * on show and from UpdateMsgCountEvent.
 */
package com.app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.db.YouYuanDb;
import com.app.listener.EventDelMyTopic;
import com.app.listener.EventLoginSuccess;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.UpdateMsgCountEvent;
import com.app.listener.UpdateNewTopicCountEvent;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.request.GetUserInfoRequest;
import com.app.model.response.GetUserInfoResponse;
import com.app.ui.activity.PrivateMsgActivity;
import com.app.ui.activity.TopicDetailActivity;
import com.app.util.EventBusHelper;
import com.app.util.date.DateUtils;
import com.app.util.net.ResponeCallBack;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The "My" tab: a head row that opens the private messages (marked while some are unread) and the
 * current user's own topics, each marked when it has comments not seen yet; a tap opens the topic.
 */
public class MyFragment extends BaseFragment implements ResponeCallBack {

	/** The comment count of each topic when it was last seen, by topic id. */
	private final HashMap<Long, Long> seenComments = new HashMap<Long, Long>();

	private final ArrayList<Topic> topics = new ArrayList<Topic>();

	private View headView;

	private TopicAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered from onCreate to onDestroy, so events can arrive before the view exists; the
		// handlers check adapter for that reason.
		EventBusHelper.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		EventBusHelper.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_list_view_layout, container, false);
		ListView listView = (ListView) view.findViewById(R.id.my_list_view);
		// The list is passed only for layout params; addHeaderView attaches the head row.
		headView = inflater.inflate(R.layout.my_private_msg_head_item, listView, false);
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PrivateMsgActivity.class));
			}
		});
		listView.addHeaderView(headView);
		adapter = new TopicAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition counts the header, so position 1 is the first topic; the
				// header's item is not a Topic and falls through.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof Topic) {
					Topic topic = (Topic) item;
					// Storing the current count clears the row's mark, and notifyDataSetChanged
					// redraws the row before the detail screen opens.
					seenComments.put(topic.getId(), topic.getPersonalLetterNum());
					adapter.notifyDataSetChanged();
					Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
					intent.putExtra("topic", topic);
					startActivity(intent);
				}
			}
		});
		return view;
	}

	@Override
	protected void onVisible(boolean isInit) {
		refresh();
		YouYuanDb.getInstance().getAllUnreadMsgBoxCount(new YouYuanDb.IGetDBCallBack<Integer>() {
			@Override
			public void callBack(Integer count) {
				// A null count from the database is shown as none.
				showUnread(count != null ? count : 0);
			}
		});
	}

	/**
	 * Asks for the current user's topics again.
	 */
	private void refresh() {
		User user = BaseApplication.getInstance().getCurrentUser();
		// With no user logged in, the list is emptied locally and no request is sent.
		if (user == null) {
			topics.clear();
			adapter.notifyDataSetChanged();
			return;
		}
		// The reply arrives later in onSuccess; a failure leaves the shown list as it was.
		RequestApiData.getInstance().getUserInfo(new GetUserInfoRequest(user.getId()), GetUserInfoResponse.class, this);
	}

	private void showUnread(int count) {
		if (headView != null) {
			// Both the mark and the number disappear at zero; a count of 3 shows the mark and "3".
			headView.findViewById(R.id.my_private_msg_unread_state).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			((TextView) headView.findViewById(R.id.new_msg_num)).setText(count > 0 ? String.valueOf(count) : "");
		}
	}

	public void onEventMainThread(UpdateMsgCountEvent event) {
		showUnread(event.getMsgCount());
	}

	public void onEventMainThread(UpdateNewTopicCountEvent event) {
		// Only a positive new-topic count reloads; adapter is null until onCreateView has run, and
		// refresh needs it.
		if (event.getMsgCount() > 0 && adapter != null) {
			refresh();
		}
	}

	public void onEventMainThread(EventRefreshNearTopic event) {
		if (adapter != null) {
			refresh();
		}
	}

	public void onEventMainThread(EventDelMyTopic event) {
		if (adapter != null) {
			refresh();
		}
	}

	public void onEventMainThread(EventLoginSuccess event) {
		if (adapter != null) {
			refresh();
		}
	}

	@Override
	public void onResponeStart(String apiName) {
	}

	@Override
	public void onLoading(String apiName, long count, long current) {
	}

	@Override
	public void onSuccess(String apiName, Object object) {
		// isAdded drops a reply that comes after the fragment has left its activity; responses of
		// other types are ignored.
		if (object instanceof GetUserInfoResponse && isAdded()) {
			ArrayList<Topic> list = ((GetUserInfoResponse) object).getListTopic();
			// Cleared before refilling, so topics gone from the server disappear; a null list
			// leaves the tab empty.
			topics.clear();
			if (list != null) {
				for (Topic topic : list) {
					// a topic first seen counts as seen with the comments it has
					if (!seenComments.containsKey(topic.getId())) {
						seenComments.put(topic.getId(), topic.getPersonalLetterNum());
					}
					topics.add(topic);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
	}

	private class TopicAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Topic getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is refilled in full, the mark included, so nothing carries over
			// from the topic it showed before.
			View view = convertView != null ? convertView
					: LayoutInflater.from(parent.getContext()).inflate(R.layout.my_topic_list_item, parent, false);
			Topic topic = getItem(position);
			User user = topic.getUser();
			((TextView) view.findViewById(R.id.my_topic_user_name)).setText(user != null ? user.getNickName() : "");
			((TextView) view.findViewById(R.id.my_topic_time)).setText(DateUtils.getTimeDisplay(topic.getDate()));
			((TextView) view.findViewById(R.id.my_topic_text)).setText(topic.getDesc());
			((TextView) view.findViewById(R.id.my_topic_address)).setText(topic.getAddress());
			((TextView) view.findViewById(R.id.my_topic_btn_praise)).setText(String.valueOf(topic.getCollectNum()));
			((TextView) view.findViewById(R.id.my_topic_btn_comment)).setText(String.valueOf(topic.getPersonalLetterNum()));
			Long seen = seenComments.get(topic.getId());
			// A topic with no entry is never marked; with 3 comments seen and 5 now the mark
			// shows, and with 5 seen and 5 now it hides.
			boolean unseen = seen != null && topic.getPersonalLetterNum() > seen;
			view.findViewById(R.id.my_topic_unread_state).setVisibility(unseen ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
