/*
 * Shows the profile of a user passed in the launching Intent: a list header with that user's icon,
 * name, distance and signature, and below it the user's recent topics. onCreate reads the "user"
 * extra, sends a getUserInfo request and builds the list; onSuccess replaces mUser with the server
 * copy, binds the header and appends the topics to NearAdapter. The praise and send-message
 * actions run directly when isCheckCurrentUser() is true; otherwise the pending action is saved in
 * loginType (and, for praise, in mTempTopic and mPraiseTextView) and LoginActivity starts, and
 * onEventMainThread replays it when EventLoginSuccess arrives on the event bus. Praise changes the
 * topic's local state and count at once, then sends a collectTopic request whose success clears
 * the saved praise target.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventLoginSuccess;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.request.CollectTopicRequest;
import com.app.model.request.GetUserInfoRequest;
import com.app.model.response.CollectTopicResponse;
import com.app.model.response.GetUserInfoResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.TextViewEllipseEndFixed;

import java.util.ArrayList;
import java.util.List;

/** 用户信息界面 */
public class UserInfoActivity extends BaseActivity implements ResponeCallBack {
	private ListView mListView;
	/**
	 * Added to the list as a header, so list positions are shifted by one relative to adapter
	 * indexes.
	 */
	private View mHeaderView;
	//默认用户图标
	private Drawable mDefaultUserIcon;
	private NearAdapter mAdapter;
	/**
	 * Starts as the Intent's "user" extra and is replaced by the server's copy when getUserInfo
	 * succeeds with a non-null user.
	 */
	private User mUser;
	//点赞对象
	private Topic mTempTopic = null;
	//点赞TextView
	private TextView mPraiseTextView = null;
	//未登录之前的类型，1：点赞 ，2：发私信
	private int loginType = 0;

	/**
	 * The bus registration happens before the null check, so the unregister in onDestroy matches
	 * it on both the finish path and the normal path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		EventBusHelper.getDefault().register(this);
		// The extra must hold a serialized User. Without it the screen closes at once, and no
		// request is sent.
		mUser = (User) getIntent().getSerializableExtra("user");
		if (mUser == null) {
			finish();
		} else{
			//友盟统计
			UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_VIEW);
			initActionBar();
			if(mUser != null){
				// The request is keyed by the user's id. Its results come back through this
				// activity's ResponeCallBack methods under the api name "getUserInfo".
				GetUserInfoRequest req = new GetUserInfoRequest(mUser.getId());
				RequestApiData.getInstance().getUserInfo(req, GetUserInfoResponse.class, this);
			}
			// init creates mListView and mAdapter. onSuccess checks mAdapter for null before it
			// adds topics.
			init();
		}
	}
	
	private void initActionBar() {
		// Assumes the layout holds an ActionBarFragment with this id. The setters below would fail
		// on a null fragment.
		ActionBarFragment barFragment = (ActionBarFragment)getSupportFragmentManager().findFragmentById(R.id.user_info_action_bar_fragment);
		barFragment.setTitleName("个人资料");
		barFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener(){

			@Override
			public void onClick(View view) {
				//finish current page
				finish();
			}
			
		});
		// The report button passes the reported user's id, report type 1 and the nickname. It
		// falls back to 0L and an empty name when mUser is null.
		barFragment.setRightBtnName("举报", new ActionBarFragment.IActionBarRightBtnOnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mContext, ReportActivity.class);
				intent.putExtra("reportUserId", mUser != null ? mUser.getId() : 0L);
				intent.putExtra("reportType", 1);
				intent.putExtra("reportName", mUser != null? mUser.getNickName() : "");
				startActivity(intent);
				//友盟统计
				UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_REPORT);
			}
			
		});
		// The margin is given in dp and converted to pixels for the current screen density.
		barFragment.setRightBtnMarginRight(Tools.dp2px(20));
	}

	/**
	 * Unregistering stops login events from reaching a destroyed activity. Clearing the adapter
	 * empties its topic list.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusHelper.getDefault().unregister(this);
		if(mAdapter != null){
			mAdapter.clearData();
		}
	}

	private void init() {
		mListView = (ListView) findViewById(R.id.user_info_list_view);
		mListView.setFooterDividersEnabled(false);
		mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.user_info_header_view_layout, null);
		// Added before setAdapter, which older Android versions require for header views.
		mListView.addHeaderView(mHeaderView);
		mAdapter = new NearAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the parent's lookup rather than mAdapter.getItem(position) because the
				// header takes position 0. A header added with addHeaderView(View) has null data,
				// so tapping it yields null and is ignored.
				Topic topic = (Topic) (parent.getItemAtPosition(position));
				if (topic != null) {
					// News topics (category 2 with extNews set) open the news detail screen. Every
					// other topic, including a category 2 topic without extNews, opens the topic
					// detail screen.
					if(topic.getCategoryId() == 2 && topic.getExtNews() != null){
						openNewsDetail(topic, null);
						//友盟统计
						UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_NEARNEWS);
					} else {
						openTopicDetail(topic, null);
						//友盟统计
						UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_TOPIC);
					}
					// Clears the topic's mark and redraws the list after the detail screen is
					// launched.
					topic.setMark(0);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
		final TextView btnSendMsg = (TextView) mHeaderView.findViewById(R.id.btn_send_msg);
		btnSendMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCheckCurrentUser()) {
					startMessageContent(mUser);
				} else {
					// Records that the message screen should open once login succeeds.
					loginType = 2;
					Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
					startActivity(intent);
				}
			}

		});
	}

	/**
	 * Opens a direct chat only when there is a current user whose id differs from the poster's.
	 * For example, poster id 5 and current id 5 show the toast, and so does a missing current
	 * user.
	 */
	private void startMessageContent(User poster) {
		BaseApplication app = BaseApplication.getInstance();
		User currentUser = app.getCurrentUser();
		if (currentUser != null && poster.getId() != currentUser.getId()) {
			Intent intent = new Intent(app, MessageContentActivity.class);
			intent.putExtra("user", poster);
			intent.putExtra("sendMsgType", MessageContentActivity.SEND_MSG_TYPE_DIRECTLY);
			startActivity(intent);
			//友盟统计
			UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_CHAT);
		} else {
			Tools.showToast("亲，无法和自己聊天哟！");
		}
	}

	/**
	 * Fills the header from mUser. Each text field is set only when its value is non-empty, so
	 * otherwise the layout's existing text stays.
	 */
	private void bindUserInfo() {
		if (mUser == null || mHeaderView == null)
			return;
		
		Image userIcon = mUser.getIcon();
		if (userIcon != null) {
			ImageView userHeadImg = (ImageView) mHeaderView.findViewById(R.id.user_head_img);
			String iconUrl = userIcon.getThumbnailUrl();
			// The image view's layout width and height are used as the requested decode size for
			// the icon.
			int w = userHeadImg.getLayoutParams().width;
			int h = userHeadImg.getLayoutParams().height;
			// The view is tagged with the URL it is meant to show before the load starts. An empty
			// URL only sets the tag and starts no load.
			userHeadImg.setTag(iconUrl);
			if (!StringUtils.isEmpty(iconUrl)) {
				BaseApplication.getInstance().getImageLoader().get(iconUrl, VolleyUtil.getImageListener(userHeadImg), w, h, true);
			}
		}

		String userName = mUser.getNickName();
		if (!StringUtils.isEmpty(userName)) {
			TextView userNameView = (TextView) mHeaderView.findViewById(R.id.user_name);
			userNameView.setText(userName);
		}

		String distance = mUser.getDistance();
		if (!StringUtils.isEmpty(distance)) {
			TextView distanceView = (TextView) mHeaderView.findViewById(R.id.text_distance);
			// A distance of exactly "0" shows a fixed message. Any other value is formatted by
			// Tools.getDistance and shown with a prefix.
			if (!"0".equals(distance)) {
				distanceView.setText("大约" + Tools.getDistance(distance));
			} else {
				distanceView.setText("无法获取距离");
			}
		}

		String sign = mUser.getSign();
		if (!StringUtils.isEmpty(sign)) {
			TextView signView = (TextView) mHeaderView.findViewById(R.id.text_sign);
			signView.setText(sign);
		}

		mUser.getGender();
		String name = "Ta";

		TextView topicNumView = (TextView) mHeaderView.findViewById(R.id.title_topic_num);
		// The section title always uses the fixed prefix in name, whatever the user's data holds.
		topicNumView.setText(name + "的话题（最近10条话题）");
	}

	/**
	 * The "from" extra is added only when non-empty. Row taps pass null, and the comment button
	 * passes "topicComment".
	 */
	private void openTopicDetail(Topic topic, String from) {
		Intent intent = new Intent(BaseApplication.getInstance(), TopicDetailActivity.class);
		intent.putExtra("topic", topic);
		if (!StringUtils.isEmpty(from)) {
			intent.putExtra("from", from);
		}
		startActivity(intent);
	}
	
	private void openNewsDetail(Topic topic, String from) {
		Intent intent = new Intent(BaseApplication.getInstance(), NearbyNewsDetailActivity.class);
		intent.putExtra("topic", topic);
		if (!StringUtils.isEmpty(from)) {
			intent.putExtra("from", from);
		}
		startActivity(intent);
	}

	/**
	 * 登录成功通知
	 * @param event
	 */
	public void onEventMainThread(EventLoginSuccess event) {
		if(event != null){
			if(loginType == 1){
				updatePraiseState(mTempTopic, mPraiseTextView);
			} else if(loginType == 2){
				startMessageContent(mUser);
			}
		}
	}
	
	/**
	 * 点赞
	 * 
	 * @param topic
	 *            对象
	 * @param praiseTextView
	 *            点赞TextView
	 */
	private void updatePraiseState(Topic topic, final TextView praiseTextView) {
		if (topic == null || praiseTextView == null)
			return;
			
		int actionId = topic.getIsCollect();
		if (topic.getCategoryId() == 2) {
			//统计点赞
			UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_NEARNEWS_PRAISE);
		} else {
			//统计点赞
			UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_TOPIC_PRAISE);
		}
		long praiseNum = topic.getCollectNum();
		if (actionId == 1) {
			actionId = 2;
			topic.setIsCollect(0);
			topic.setCollectNum(praiseNum > 0 ? praiseNum - 1 : 0);
			praiseTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0, 0, 0);
		} else {
			actionId = 1;
			topic.setIsCollect(1);
			topic.setCollectNum(praiseNum + 1);
			praiseTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0, 0, 0);
		}
		praiseNum = topic.getCollectNum();
		// Clamps a negative stored count to 0 for display only.
		praiseNum = praiseNum > 0 ? praiseNum : 0;
		praiseTextView.setText(String.valueOf(praiseNum));
		long topicId = topic.getId();
		CollectTopicRequest request = new CollectTopicRequest(topicId, actionId);
		RequestApiData.getInstance().collectTopic(request, CollectTopicResponse.class, this);
	}

	/**
	 * Holds the topics shown under the header. setData appends, so repeated successes add to the
	 * list rather than replace it.
	 */
	private class NearAdapter extends BaseAdapter {
		/**
		 * Collapsed descriptions show 4 lines. Expanded ones use 100, which acts as no practical
		 * limit.
		 */
		private static final int TOPIC_TEXT_MAX_LINE = 4;
		private static final String TAG = "NearAdapter";
		private List<Topic> mListTopic;
		private LayoutInflater mInflater;

		public NearAdapter() {
			if (mDefaultUserIcon != null) {
				mDefaultUserIcon = getResources().getDrawable(R.drawable.user_icon_default);
			}
			mInflater = LayoutInflater.from(BaseApplication.getInstance());
		}

		/**
		 * Null or empty input is ignored. The backing list is created on first use, and duplicates
		 * are not filtered.
		 */
		public void setData(List<Topic> listTopic) {
			if (listTopic != null && listTopic.size() > 0) {
				if (mListTopic == null) {
					mListTopic = new ArrayList<Topic>();
				}
				mListTopic.addAll(listTopic);
			}
		}

		public void clearData() {
			if (mListTopic != null) {
				mListTopic.clear();
			}
		}

		@Override
		public int getCount() {
			return mListTopic != null ? mListTopic.size() : 0;
		}

		/**
		 * Returns null when the list is missing. An index outside the list throws, and the catch
		 * turns that into null as well.
		 */
		@Override
		public Topic getItem(int i) {
			
			Topic item = null;
			try {
				item = mListTopic != null ? mListTopic.get(i) : null;
			} catch (Exception e) {

			}
			return item;
		}

		@Override
		public long getItemId(int i) {
			// The row position doubles as the item id.
			return i;
		}

		/**
		 * Uses the view-holder pattern: a recycled row reuses the holder stored in its tag, and
		 * bindView then resets each field from the current topic.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			ViewHolder viewHolder = null;
			if (view == null) {
				view = mInflater.inflate(R.layout.user_info_topic_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.topicText = (TextViewEllipseEndFixed) view.findViewById(R.id.near_topic_text);
				viewHolder.topicFullText = (TextView) view.findViewById(R.id.near_topic_full_text);
				viewHolder.topicExpand = (LinearLayout) view.findViewById(R.id.near_topic_expand);
				viewHolder.topicTime = (TextView) view.findViewById(R.id.near_time);
				viewHolder.btnLocation = (TextView) view.findViewById(R.id.near_btn_location);
				viewHolder.btnPraise = (TextView) view.findViewById(R.id.near_btn_praise);
				viewHolder.btnComment = (TextView) view.findViewById(R.id.near_btn_comment);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			bindView(i, viewHolder);
			return view;
		}

		private void bindView(int i, ViewHolder viewHolder) {
			// A null topic leaves the recycled row's old content in place.
			Topic topic = getItem(i);
			if (topic == null || viewHolder == null)
				return;
			setTopicDesc(viewHolder.topicText, viewHolder.topicFullText, topic);
			setTopicExpand(i, viewHolder.topicExpand, topic);
			setTopicDate(viewHolder.topicTime, topic.getDate());
			String address = topic.getAddress();
			if (!StringUtils.isEmpty(address)) {
				viewHolder.btnLocation.setText(address);
				viewHolder.btnLocation.setVisibility(View.VISIBLE);
			} else {
				viewHolder.btnLocation.setVisibility(View.GONE);
			}
			setPraiseTopic(viewHolder.btnPraise, topic);
			setCommentTopic(viewHolder.btnComment, topic);
		}

		/**
		 * clearText runs first so a recycled row drops the previous text. The expanded state is
		 * stored on the Topic, so a row keeps its expansion after scrolling away and back.
		 */
		private void setTopicDesc(final TextViewEllipseEndFixed topicText, final TextView fullText, final Topic topic) {
			if (topicText != null) {
				topicText.clearText();
				String topicDesc = topic.getDesc();
				if (!StringUtils.isEmpty(topicDesc)) {
				    topicText.setText(topicDesc);
					if (topic.isExpandText()) {
						topicText.setMaxLines(100);
					} else {
						topicText.setMaxLines(TOPIC_TEXT_MAX_LINE);
					}
					if (fullText != null) {
						topicText.setFullTextView(fullText);
						// Tapping the full-text button marks the topic expanded, lifts the line
						// limit and hides the button for this row.
						fullText.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								topic.setExpandText(true);
								topicText.setMaxLines(100);
								fullText.setVisibility(View.GONE);
							}

						});
					}
					topicText.setVisibility(View.VISIBLE);
				} else {
					topicText.setText("");
					topicText.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * The container comes from a recycled row, so the old images are removed before the new
		 * ones are added.
		 */
		private void setTopicExpand(int i, final LinearLayout topicExpand, final Topic topic) {
			if (topicExpand != null) {
				if (topicExpand.getChildCount() > 0) {
					topicExpand.removeAllViews();
				}
				if (mInflater == null) {
					mInflater = LayoutInflater.from(BaseApplication.getInstance());
				}
				final ArrayList<Image> listImg = topic.getListImage();
				bindTopicImg(topicExpand, listImg);
			}
		}

		/**
		 * Exactly one image uses the single-image layout with fixed dimensions. Any other count,
		 * zero included, inflates the grid layout, and an empty list still adds that empty grid.
		 */
		private void bindTopicImg(final LinearLayout topicExpand, final ArrayList<Image> listImg) {
			if (listImg != null) {
				int size = listImg.size();
				if (size == 1) {
					final Image image = listImg.get(0);
					if (image != null) {
						View view = mInflater.inflate(R.layout.near_topic_expand_item1, null);
						final ImageView imageView = (ImageView) view.findViewById(R.id.topic_img_0);
						if (imageView != null) {
							//通过设置layout_width,layout_height来计算
							int w = (int) getResources().getDimension(R.dimen.near_topic_img_w);
							int h = (int) getResources().getDimension(R.dimen.near_topic_img_h);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
							if(params != null && w > 0 && h > 0){
								params.width = w;
								params.height = h;
								imageView.setLayoutParams(params);
							}
							loadImg(imageView, image.getThumbnailUrl(), w, h, listImg, 0);
							topicExpand.addView(view);
						}
					}
				} else {
					View view = mInflater.inflate(R.layout.near_topic_expand_item2, null);
					for (int c = 0; c < size; c++) {
						final Image image = listImg.get(c);
						if (image != null) {
							int position = c;
							// Image index c maps to the view named topic_img_(c+1), found by name
							// at runtime. For example, c = 4 looks up topic_img_5.
							String topicImgIdName= "topic_img_" + (position + 1);
							int imageViewId = 0;
							try {
								imageViewId = getResources().getIdentifier(topicImgIdName, "id", getPackageName());
							} catch (Exception e) {
								if (imageViewId <= 0) {
									if (position == 0) {
										imageViewId = R.id.topic_img_1;
									} else if (position == 1) {
										imageViewId = R.id.topic_img_2;
									} else if (position == 2) {
										imageViewId = R.id.topic_img_3;
									} else if (position == 3) {
										imageViewId = R.id.topic_img_4;
									} else if (position == 4) {
										imageViewId = R.id.topic_img_5;
									} else if (position == 5) {
										imageViewId = R.id.topic_img_6;
									} else if (position == 6) {
										imageViewId = R.id.topic_img_7;
									} else if (position == 7) {
										imageViewId = R.id.topic_img_8;
									} else if (position == 8) {
										imageViewId = R.id.topic_img_9;
									}
								}
							}
							final ImageView imageView = (ImageView) view.findViewById(imageViewId);
							if (imageView != null) {
								// The grid holds three images per row. The fourth image (c = 3)
								// reveals the second row, and the seventh (c = 6) reveals the
								// third.
								if (c == 3) {
									view.findViewById(R.id.topic_img_line_2_layout).setVisibility(View.VISIBLE);
								} else if (c == 6) {
									view.findViewById(R.id.topic_img_line_3_layout).setVisibility(View.VISIBLE);
								}
								//post方法里计算imageView宽高
								final int index = c;
								// The cell's width is known only after layout, so sizing and
								// loading are posted to run after it. The height is set equal to
								// the width to make square cells: a width of 200 px gives 200 ×
								// 200.
								imageView.post(new Runnable() {
									
									@Override
									public void run() {
										if (LogUtils.DEBUG) {
											LogUtils.d(TAG, "imageView w = " + imageView.getWidth() + ", imageView h = " + imageView.getHeight());
										}
										int w = imageView.getWidth();
										int h = w;
										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
										if(params != null && w > 0 && h > 0){
											params.height = h;
										}
										if (LogUtils.DEBUG) {
											LogUtils.d(TAG, "params.width w = " + params.width + ", params.height h = " + params.height);
										}
										loadImg(imageView, image.getThumbnailUrl(), w, h, listImg, index);
										imageView.setVisibility(View.VISIBLE);
									}
							    });
							}
						}
					}
					topicExpand.addView(view);
				}
			}
		}

		
		/**
		 * The placeholder is set first so a recycled view never shows another topic's picture
		 * while the new one loads. An empty URL leaves only the placeholder.
		 */
		private void loadImg(ImageView imageView, String imgUrl, final int w, final int h, final ArrayList<Image> listImg, final int position) {
			imageView.setImageResource(R.drawable.default_topic_img);
			if (!StringUtils.isEmpty(imgUrl)) {
				imageView.setTag(imgUrl);
				BaseApplication.getInstance().getImageLoader()
						.get(imgUrl, VolleyUtil.getImageListener(imageView), w, h);
			}
			// The full image list is stored in the view's tag and read back on click. The preview
			// then receives every image of the topic, the tapped index and the cell size.
			imageView.setTag(R.id.tag_list_img, listImg);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ArrayList<Image> imgs = (ArrayList<Image>) v.getTag(R.id.tag_list_img);
					Intent intent = new Intent(BaseApplication.getInstance(), ImagePreviewActivity.class);
					intent.putExtra("imagePosition", position);
					intent.putExtra("imageHidth", h);
					intent.putExtra("imageWidth", w);
					intent.putExtra("listImage", imgs);
					startActivity(intent);
				}

			});
		}

		/**
		 * Only a positive date is formatted and shown. A zero or negative date leaves the view's
		 * current text unchanged.
		 */
		private void setTopicDate(TextView topicTime, long date){
			if(topicTime != null && date > 0){
				String formateDate = DateUtils.getUserInfoTopicTimeDisplay(date);
				if (LogUtils.DEBUG) {
					LogUtils.d(TAG, "话题发布日期格式化时间：" + "date= " + date + ", formateDate= " + formateDate);
				}
				topicTime.setText(formateDate);
			}
		}
		
		/**
		 * The icon reflects isCollect, and the count is clamped to 0 or more. The topic is stored
		 * in the view's tag so the click handler acts on the topic bound to the row at tap time.
		 */
		private void setPraiseTopic(final TextView btnPraise, final Topic topic){
			if(btnPraise != null){
				if(topic.getIsCollect() == 1){
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0, 0, 0);
				} else {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0, 0, 0);
				}
				long praiseNum = topic.getCollectNum();
				praiseNum = praiseNum > 0 ? praiseNum : 0;
				btnPraise.setText(String.valueOf(praiseNum));
				btnPraise.setTag(R.id.topic_obj, topic);
				btnPraise.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// When isCheckCurrentUser() is false, the topic and the button are saved
						// so onEventMainThread can apply the praise after login.
						Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
						if (isCheckCurrentUser()) {
							updatePraiseState(tempTopic, btnPraise);
						} else {
							loginType = 1;
							mTempTopic = tempTopic;
							mPraiseTextView = btnPraise;
							Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
							startActivity(intent);
						}
					}
				});
			}
		}
		
		/**
		 * Shows the topic's personal-letter count, clamped to 0 or more. A tap opens the same
		 * detail screen as a row tap, but with from set to "topicComment".
		 */
		private void setCommentTopic(TextView btnComment, final Topic topic){
			if(btnComment != null){
				btnComment.setTag(R.id.topic_obj, topic);
				long personalLetterNum = topic.getPersonalLetterNum();
				personalLetterNum = (personalLetterNum > 0 ? personalLetterNum : 0);
				btnComment.setText(String.valueOf(personalLetterNum));
				btnComment.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
						if(tempTopic != null){
							if(tempTopic.getCategoryId() == 2 && tempTopic.getExtNews() != null){
								openNewsDetail(tempTopic, "topicComment");
								//统计评论
								UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_NEARNEWS_COMMENT);
							} else {
								openTopicDetail(tempTopic, "topicComment");
								//统计评论
								UmengEvent.onEvent(UmengEvent.NEARUSERDETAILVIEW_TOPIC_COMMENT);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Caches the row's child views so getView does not search for them again on each bind.
	 */
	private static class ViewHolder {
		private TextViewEllipseEndFixed topicText;
		private TextView topicFullText;
		private LinearLayout topicExpand;
		private TextView topicTime;
		private TextView btnLocation;
		private TextView btnPraise;
		private TextView btnComment;
	}

	@Override
	public void onResponeStart(String apiName) {
		if("getUserInfo".equals(apiName)){
			showLoadingDialog("正在加载中...");
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {
		
	}

	/**
	 * A collectTopic success clears the saved praise target. A getUserInfo success replaces mUser
	 * only with a non-null user and appends topics only when there are some. The dialog is
	 * dismissed for every api name.
	 */
	@Override
	public void onSuccess(String apiName, Object t) {
		if("collectTopic".equals(apiName)){
			if(t instanceof CollectTopicResponse){
				if(mTempTopic != null){
					mTempTopic = null;
				}
				if(mPraiseTextView != null){
					mPraiseTextView = null;
				}
			}
		} else if("getUserInfo".equals(apiName)){
			if(t instanceof GetUserInfoResponse){
				GetUserInfoResponse response = (GetUserInfoResponse)t;
				User user = response.getUser();
				if(user != null){
					//刷新UI
					mUser = user;
					bindUserInfo();
				}
				ArrayList<Topic> listTopic = response.getListTopic();
				if(listTopic != null && listTopic.size()> 0 &&mAdapter != null){
					mAdapter.setData(listTopic);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		dismissLoadingDialog();
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		Tools.showToast(strMsg);
		dismissLoadingDialog();
	}
	
}
