/*
 * Shows a pull-to-refresh list of topics near a location, topped by a header row of nearby users,
 * with "news" items placed ahead of the topics on the first page. The first visible call runs
 * init, which calls refreshData. That sends the list request through loadData and may ask for an
 * address lookup through getAddress. Every request names this fragment as its callback, so replies
 * come back to onSuccess or onFailure and are sorted by their apiName string. pageNum,
 * isRefreshData, isShowLoading and mCurrentAddress are shared by the load path, the reply handlers
 * and the event-bus handlers. Praise and profile taps made while logged out are parked in fields
 * and resumed when EventLoginSuccess arrives.
 */
package com.app.ui.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventLoginSuccess;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.EventTopicRefresh;
import com.app.listener.EventUpdateAddress;
import com.app.listener.EventUpdateLocation;
import com.app.listener.PlayEventListener;
import com.app.model.Address;
import com.app.model.ExtNews;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.request.AddressAnalysisRequest;
import com.app.model.request.CollectTopicRequest;
import com.app.model.request.DeleteTopicRequest;
import com.app.model.request.NearTopicListRequest;
import com.app.model.response.CollectTopicResponse;
import com.app.model.response.DeleteTopicResponse;
import com.app.model.response.NearTopicListResponse;
import com.app.model.response.RegisterDeviceResponse;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.ImagePreviewActivity;
import com.app.ui.activity.LoginActivity;
import com.app.ui.activity.NearByUserListActivity;
import com.app.ui.activity.NearbyNewsDetailActivity;
import com.app.ui.activity.NearbyNewsListActivity;
import com.app.ui.activity.ReleaseTopicActivity;
import com.app.ui.activity.TopicDetailActivity;
import com.app.ui.activity.UserInfoActivity;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.TextViewEllipseEndFixed;
import com.app.widget.pullrefresh.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is both the list's pull listener and the single callback for every request it
 * sends. Because of that, each reply handler must branch on the apiName of the call.
 */
public class NearFragment extends BaseFragment implements PullRefreshListView.IXListViewListener,
		ResponeCallBack {

	/**
	 * Set in onCreate by casting the host activity, so the fragment works only inside
	 * HomeActivity. Loading dialogs, the title, sharing, the login check and audio control all go
	 * through it.
	 */
	private HomeActivity mActivity;
	/**
	 * Inflated once and kept for the fragment's lifetime, so a recreated view hierarchy gets back
	 * the same list, header and adapter.
	 */
	private View mView;

	private PullRefreshListView mListView;
	private NearAdapter mAdapter;
	private View mHeaderView;

	/**
	 * Page size sent with every list request. pageNum is 1-based: refreshData resets it to 1 and
	 * loadMoreData raises it before sending, so two load-mores after a refresh ask for page 3.
	 */
	private static final int pageSize = 20;
	private int pageNum = 1;

	/**
	 * Set before a full reload. The next list reply clears the adapter before appending, even if
	 * the server reports a page other than 1, and then resets this flag.
	 */
	private boolean isRefreshData = false;

	/**
	 * Placeholder avatar, created on first use. It is shared by the nearby-user header and the
	 * adapter's topic rows.
	 */
	private Drawable mDefaultUserIcon;

	/**
	 * Topic waiting on a later step: a praise that needs a login first, or a delete whose reply
	 * must remove it from the adapter. The collect and delete replies reset it to null.
	 */
	private Topic mTempTopic = null;

	private TextView mPraiseTextView = null;

	/**
	 * Says which action to resume after login: 1 re-runs updatePraiseState with mTempTopic and
	 * mPraiseTextView, 2 opens mPoster's profile, and 0 resumes nothing.
	 */
	private int loginType = 0;
	private User mPoster = null;

	/**
	 * Controls whether onResponeStart shows a dialog for a list request. Pull-refresh and
	 * load-more clear it because they have their own indicator. Every list reply or failure sets
	 * it back to true.
	 */
	private boolean isShowLoading = true;

	/**
	 * Default texts for the pull header's three states. init replaces each one with the matching
	 * non-empty text from the device-registration reply.
	 */
	private String refreshNormalText = "下拉可以刷新";
	private String refreshReadyText = "释放刷新附近2000米";
	private String refreshLoadingText = "正在刷新附近2000米";

	/**
	 * When set, its coordinates are used for list requests instead of the stored preference
	 * coordinates. It is filled by an addressAnalysis reply or by an EventUpdateAddress event.
	 */
	private Address mCurrentAddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (HomeActivity) getActivity();
		// Registering here and unregistering in onDestroy gives the onEventMainThread handlers the
		// fragment's whole lifetime. They can therefore fire before init has created the list,
		// which is why they check mListView and mAdapter for null.
		EventBusHelper.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (mView == null) { // 防止重复创建布局
			mView = inflater.inflate(R.layout.near_list_view_layout, container,
					false);
		}
		// A view can have only one parent. The kept mView must leave its old container before it
		// is returned, or adding it to the new one throws IllegalStateException.
		ViewGroup parent = (ViewGroup) mView.getParent();
		if (parent != null) { // 防止重复创建时ID未删除
			parent.removeView(mView);
		}

		return mView;
	}

	@Override
	protected void onVisible(boolean isInit) {
		// List setup and the first load happen only on an isInit call. Other visibility changes
		// leave the data as it is.
		if (isInit) {
			init();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBusHelper.getDefault().unregister(this);
	}

	private void init() {
		mListView = (PullRefreshListView) mView
				.findViewById(R.id.near_list_view);
		// Load-more starts off. onSuccess turns it on once a page brings rows and off again when
		// the adapter holds at least the server's total.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setFooterDividersEnabled(false);
		mListView.setXListViewListener(this);

		// 注册成功则显示注册成功后的状态信息
		BaseApplication application = BaseApplication.getInstance();
		RegisterDeviceResponse response = application
				.getRegisterDeviceResponse();
		// Only non-empty server texts replace the defaults. An empty field keeps the built-in
		// wording for that state.
		if (response != null) {
			String topicListOnPull = response.getTopicListOnPull();
			if (!StringUtils.isEmpty(topicListOnPull)) {
				refreshReadyText = topicListOnPull;
			}

			String topicListOnRefresh = response.getTopicListOnRefresh();
			if (!StringUtils.isEmpty(topicListOnRefresh)) {
				refreshLoadingText = topicListOnRefresh;
			}

			String topicListTip = response.getTopicListTip();
			if (!StringUtils.isEmpty(topicListTip)) {
				refreshNormalText = topicListTip;
			}
		}
		mListView.setRefreshNormalText(refreshNormalText);
		mListView.setRefreshReadyText(refreshReadyText);
		mListView.setRefreshLoadingText(refreshLoadingText);

		mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
		mListView.setHeaderDividersEnabled(false);

		mAdapter = new NearAdapter();
		mListView.setAdapter(mAdapter);

		// parent.getItemAtPosition counts the list's header rows, so positions map correctly once
		// the nearby-user header is added. Header rows carry no data and give null, so tapping
		// them does nothing here.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj != null) {
					Topic topic = (Topic) obj;
					// Category 2 with news data opens the news detail. The placeholder row
					// (category 0) is ignored, and anything else opens the topic detail; for
					// example, a category-2 topic without ExtNews goes to the topic screen.
					if (topic.getCategoryId() == 2
							&& topic.getExtNews() != null) {// 新鲜事
						openNewsDetail(topic, null);
						UmengEvent.onEvent(UmengEvent.NEARLIST_NEARNEWS_DETAIL);
					} else {
						if (topic.getCategoryId() != NearAdapter.ITEM_TYPE_NO_NEAR_TOPIC) {
							openTopicDetail(topic, null);
							UmengEvent.onEvent(UmengEvent.NEARLIST_TOPIC_DETAIL);
						}
					}
				}
			}
		});

		refreshData();
	}

	/**
	 * The "from" extra is added only when non-empty. Row taps pass null, and the comment button
	 * passes "topicComment".
	 */
	private void openTopicDetail(Topic topic, String from) {
		Intent intent = new Intent(BaseApplication.getInstance(),
				TopicDetailActivity.class);
		intent.putExtra("topic", topic);
		if (!StringUtils.isEmpty(from)) {
			intent.putExtra("from", from);
		}
		startActivity(intent);
	}

	private void openNewsDetail(Topic topic, String from) {
		Intent intent = new Intent(BaseApplication.getInstance(),
				NearbyNewsDetailActivity.class);
		intent.putExtra("topic", topic);
		if (!StringUtils.isEmpty(from)) {
			intent.putExtra("from", from);
		}
		startActivity(intent);
	}

	/**
	 * A null or empty user list returns at once, so the header keeps whatever it showed before.
	 * The header is created once and added to the list hidden; it is filled and shown only inside
	 * the posted runnable below.
	 */
	private void bindNearByUserList(long nearUserNum,
			final ArrayList<User> listUser) {
		if (listUser != null) {
			final int size = listUser.size();
			if (size != 0) {
				final BaseApplication application = BaseApplication
						.getInstance();
				final LayoutInflater inflater = LayoutInflater
						.from(application);
				if (mHeaderView == null) {
					// 附近的人头部
					mHeaderView = inflater.inflate(
							R.layout.near_fragment_header_view_layout, null);
					// Hidden so that an empty header strip does not appear before the avatars are
					// added after layout.
					mHeaderView.setVisibility(View.GONE);
					mListView.addHeaderView(mHeaderView);
				}

				if (mHeaderView != null) {
					// 附近的人数字
					TextView nearbyUserCount = (TextView) mHeaderView
							.findViewById(R.id.nearby_user_count);
					// Fills the count format string with nearUserNum; the avatar row below may
					// show fewer users than this number.
					String formatString = application.getResources().getString(
							R.string.str_nearby_user_num_format);
					nearbyUserCount.setText(String.format(formatString,
							nearUserNum));

					// 更多附近的人
					final ImageView btnToUserList = (ImageView) mHeaderView
							.findViewById(R.id.to_nearby_user_list);
					btnToUserList.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same coordinate choice as loadData: the resolved address first,
							// otherwise the stored preference coordinates.
							float lat = 0;
							float lng = 0;
							if (mCurrentAddress != null) {
								lat = mCurrentAddress.getLat();
								lng = mCurrentAddress.getLng();
							} else {
								BasePreferences preferences = BasePreferences
										.getInstance();
								lat = preferences.getLatitude();
								lng = preferences.getLongitude();
							}
							Intent intent = new Intent(application,
									NearByUserListActivity.class);
							intent.putExtra("lat", lat);
							intent.putExtra("lng", lng);
							startActivity(intent);
							UmengEvent.onEvent(UmengEvent.NEARLIST_NEARUSER_LIST);
						}
					});

					// 用户列表布局
					final LinearLayout userListLayout = (LinearLayout) mHeaderView
							.findViewById(R.id.nearby_user_list_layout);
					// Tapping anywhere in the avatar strip does the same as the arrow button,
					// which opens the full nearby-user list.
					userListLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							btnToUserList.performClick();
						}
					});
					// Old avatars are removed right away, and new ones are added only once the
					// posted runnable runs after layout.
					userListLayout.removeAllViews();

					// 用户列表添加 列表项
					userListLayout.post(new Runnable() {

						@Override
						public void run() {
							// The number of avatars is the number of whole image-plus-padding
							// slots that fit the measured width. The leftover space is then spread
							// over the gaps: at width 720 with a 96 image and 24 padding, 720/120
							// gives 6 avatars with a 720/6-96=24 gap; at width 700 it gives 5
							// avatars with a 140-96=44 gap, filling the row.
							int layoutWidht = userListLayout.getWidth();
							int defImageWidth = application.getResources()
									.getDimensionPixelOffset(
											R.dimen.user_head_img_wh);
							int imageRightPadding = application
									.getResources()
									.getDimensionPixelOffset(
											R.dimen.header_view_user_item_right_padding);
							int maxItem = layoutWidht
									/ (defImageWidth + imageRightPadding);
							// a list not laid out yet (the header hidden) has no width and
							// takes no avatar
							int newPadding = maxItem > 0 ? layoutWidht / maxItem
									- defImageWidth : 0;

							if (LogUtils.DEBUG) {
								LogUtils.d("bindNearByUserList layoutWidht "
										+ layoutWidht + ", defImageWidth "
										+ defImageWidth
										+ ", imageRightPadding "
										+ imageRightPadding + ", maxItem "
										+ maxItem + ", newPadding "
										+ newPadding);
							}

							// Stops once i reaches maxItem. A null user still uses up its index,
							// so a null in the list leaves the row one avatar short.
							for (int i = 0; i < size; i++) {
								if (i < maxItem) {
									User user = listUser.get(i);
									if (user != null) {
										View itemLayout = inflater
												.inflate(
														R.layout.header_view_user_list_item_layout,
														null);
										ImageView userHeadImg = (ImageView) itemLayout
												.findViewById(R.id.near_user_head_img);

										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userHeadImg
												.getLayoutParams();
										// Each avatar is forced to a square of the dimension size,
										// with the computed gap as its right margin, so maxItem
										// items fill the strip evenly.
										params.width = defImageWidth;
										params.height = defImageWidth;
										params.rightMargin = newPadding;

										// 显示用户头像
										setUserIcon(userHeadImg,
												user.getIcon(), defImageWidth,
												defImageWidth);

										TextView userName = (TextView) itemLayout
												.findViewById(R.id.near_user_name);
										userName.setText(user.getNickName());

										// The user is kept in the view's tag so the shared click
										// logic reads it from the tapped view rather than from the
										// loop variable.
										itemLayout.setTag(R.id.tag_obj, user);
										itemLayout
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														User user = (User) v
																.getTag(R.id.tag_obj);
														if (user != null) {
															Intent intent = new Intent(
																	BaseApplication
																			.getInstance(),
																	UserInfoActivity.class);
															intent.putExtra(
																	"user",
																	user);
															startActivity(intent);
														}
													}
												});

										userListLayout.addView(itemLayout);
									}
								} else {
									break;
								}
							}
							// Shown only after the avatars are in place, which avoids showing an
							// empty header.
							mHeaderView.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}
	}

	/**
	 * The placeholder is set first, so a reused ImageView never keeps an earlier user's picture
	 * while the new one loads. The URL goes into the view's tag before the request is made, and
	 * with no URL the placeholder stays.
	 */
	private void setUserIcon(ImageView headImgView, Image image, int width,
			int height) {
		if (mDefaultUserIcon == null) {
			mDefaultUserIcon = mActivity.getResources().getDrawable(
					R.drawable.user_icon_default);
		}
		headImgView.setImageDrawable(mDefaultUserIcon);

		if (image != null) {
			String url = image.getThumbnailUrl();

			headImgView.setTag(url);
			if (!StringUtils.isEmpty(url)) {
				BaseApplication
						.getInstance()
						.getImageLoader()
						.get(url, VolleyUtil.getImageListener(headImgView),
								width, height, true);
			}
		}
	}

	/**
	 * A full reload: the flag makes the reply clear old rows, the page goes back to 1, and an
	 * address lookup may run next to the list request.
	 */
	private void refreshData() {
		isRefreshData = true;
		pageNum = 1;
		loadData();
		getAddress();
	}

	/**
	 * Raises the page before sending and hides the dialog, since the list's footer shows progress
	 * for this load.
	 */
	private void loadMoreData() {
		pageNum++;
		isShowLoading = false;
		loadData();
	}

	/**
	 * The third argument of the request is fixed at 0. The reply arrives in onSuccess under
	 * "nearTopicList".
	 */
	private void loadData() {
		float lat = 0;
		float lng = 0;
		if (mCurrentAddress != null) {
			lat = mCurrentAddress.getLat();
			lng = mCurrentAddress.getLng();
		} else {
			BasePreferences preferences = BasePreferences.getInstance();
			lat = preferences.getLatitude();
			lng = preferences.getLongitude();
		}

		NearTopicListRequest request = new NearTopicListRequest(lat, lng, 0,
				pageNum, pageSize);
		RequestApiData.getInstance().nearTopicList(request,
				NearTopicListResponse.class, this);

	}

	/**
	 * Compares city plus community of mCurrentAddress with the application-wide current address.
	 * It returns false only when both strings are non-empty and differ. For example, a null
	 * mCurrentAddress gives an empty string and returns true, while "AB" against "AC" returns
	 * false. StringBuffer.append writes a null value as the text "null", so a missing city still
	 * makes the string non-empty.
	 */
	private boolean isCurrendAddress() {
		StringBuffer userAddressBuffer = new StringBuffer();
		StringBuffer currentAddressBuffer = new StringBuffer();
		if (mCurrentAddress != null) {
			userAddressBuffer.append(mCurrentAddress.getCity());
			userAddressBuffer.append(mCurrentAddress.getCommunity());
			Address address = BaseApplication.getInstance()
					.getCurrentAddress();
			if (address != null) {
				currentAddressBuffer.append(address.getCity());
				currentAddressBuffer.append(address.getCommunity());
			}
		}

		if (StringUtils.isEmpty(userAddressBuffer.toString())
				|| StringUtils.isEmpty(currentAddressBuffer.toString())
				|| userAddressBuffer.toString().equals(
						currentAddressBuffer.toString())) {
			return true;
		}
		return false;
	}

	/**
	 * Asks for an address for the stored preference coordinates, not those of mCurrentAddress, and
	 * only when isCurrendAddress returns true. The reply is handled under "addressAnalysis".
	 */
	private void getAddress() {
		if (isCurrendAddress()) {
			BasePreferences preferences = BasePreferences.getInstance();
			AddressAnalysisRequest request = new AddressAnalysisRequest(
					preferences.getLatitude(), preferences.getLongitude());
			RequestApiData.getInstance().addressAnalysis(request,
					Address.class, this);
		}
	}

	/**
	 * The dialog is shown here directly, and isShowLoading is cleared so onResponeStart does not
	 * open a second one. When isCurrendAddress passes, the activity's refreshLocation is called
	 * and this method sends no list request of its own.
	 */
	@Override
	public void onRefresh() {
		if (mActivity != null) {
			isShowLoading = false;
			mActivity.showLoadingDialog("正在加载数据");

			if (isCurrendAddress()) {
				mActivity.refreshLocation();
			} else {
				refreshData();
			}
		} else {
			refreshData();
		}
	}

	@Override
	public void onLoadMore() {
		// More data is loaded only when Tools.isFastDoubleClick(500) returns false.
		if (!Tools.isFastDoubleClick(500)) {
			loadMoreData();
		}
	}

	/**
	 * Stops both the header and footer indicators, whichever started the load, and stamps the
	 * header with the current time.
	 */
	private void onLoadFinish() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
	}

	/**
	 * Deleting always shows a dialog. The list load shows one only when isShowLoading is set, and
	 * the other requests show none.
	 */
	@Override
	public void onResponeStart(String apiName) {
		if ("deleteTopic".equals(apiName)) {
			mActivity.showLoadingDialog("正在删除");
		} else if ("nearTopicList".equals(apiName)) {
			if (isShowLoading) {
				mActivity.showLoadingDialog("正在加载数据");
			}
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {

	}

	@Override
	public void onSuccess(String apiName, Object object) {
		// With no activity, or with it finishing, the whole reply is dropped, including the dialog
		// dismissal and the indicator reset.
		if (mActivity != null && !mActivity.isFinishing()) {
			if ("nearTopicList".equals(apiName)) {
				if (object instanceof NearTopicListResponse) {
					NearTopicListResponse response = (NearTopicListResponse) object;
					boolean isNoTopic = false;
					ArrayList<Topic> listTopics = response.getListTopic();

					// Only page 1 decides the placeholder: an empty first page marks it for adding
					// at the end, and a non-empty one removes any old placeholder.
					if (pageNum == 1) {
						// 附近有话题时去掉“无话题”提示项，否则稍后显示该提示项
						if (listTopics == null || listTopics.size() == 0) {
							isNoTopic = true;
						} else {
							if (mAdapter != null) {
								mAdapter.removeNotNearTopic();
							}
						}
					}
					int totalCount = response.getTotal();

					if (!isShowLoading) {
						isShowLoading = true;
					}

					// 附近的人
					bindNearByUserList(response.getNearUserNum(),
							response.getListNearUser());

					ArrayList<Topic> listNews = response.getListNearNews();

					if (LogUtils.DEBUG) {
						LogUtils.d("新鲜事==", listNews);
					}
					// News is merged only when the server reports page 1. Its last item is flagged
					// so its row shows the more-news button. For example, 3 news and 20 topics
					// give 23 rows, with the third row flagged.
					if (listNews != null && listNews.size() > 0
							&& response.getPageNum() == 1) {
						// 显示新鲜事话题项
						int lastIndex = listNews.size() - 1;
						Topic topic = listNews.get(lastIndex);
						topic.setLastNews(true);
						listNews.set(lastIndex, topic);

						if (listTopics == null) {
							listTopics = new ArrayList<Topic>();
						}
						listTopics.addAll(0, listNews);
					}

					// Clearing before setData makes page 1 or a flagged reload replace the rows.
					// Later pages fall through and are appended.
					if (response.getPageNum() == 1 || isRefreshData) {
						if (mAdapter != null) {
							mAdapter.clearData();
							mAdapter.notifyDataSetChanged();
						}
						isRefreshData = false;
					}

					// Load-more is turned on only when this reply brought at least one row, news
					// included.
					if (listTopics != null && listTopics.size() > 0) {
						if (mListView != null) {
							mListView.setPullLoadEnable(true);
						}
						if (mAdapter != null) {
							mAdapter.setData(listTopics);
							mAdapter.notifyDataSetChanged();
						}
					}

					// Added after setData, so the placeholder is the last row. A first page with 2
					// news and no topics shows the 2 news and then the placeholder.
					if (isNoTopic && mAdapter != null) {
						mAdapter.showNotNearTopic();
					}

					// getCount includes news rows and the placeholder. Once it reaches the server
					// total, load-more is turned off: with a total of 45, it stops when the
					// adapter holds 45 rows.
					if (totalCount <= mAdapter.getCount()) {
						if (mListView != null) {
							mListView.setPullLoadEnable(false);
						}
					}
				}
				// Runs for every list reply, even one of an unexpected type, so the pull
				// indicators always stop.
				onLoadFinish();
			} else if ("collectTopic".equals(apiName)) {
				// The praise was already shown by updatePraiseState. The reply is not inspected,
				// and only the pending references are dropped.
				if (object instanceof CollectTopicResponse) {
					if (mTempTopic != null) {
						mTempTopic = null;
					}
					if (mPraiseTextView != null) {
						mPraiseTextView = null;
					}
				}
			} else if ("deleteTopic".equals(apiName)) {
				if (object instanceof DeleteTopicResponse) {
					DeleteTopicResponse response = (DeleteTopicResponse) object;
					// A state of 1 removes the stored topic from the adapter and shows a success
					// toast; any other state only shows a failure toast.
					if (response.getState() == 1) {
						if (mAdapter != null) {
							mAdapter.removeTopic(mTempTopic);
						}
						if (mTempTopic != null) {
							mTempTopic = null;
						}
						Tools.showToast("删除成功");
					} else {
						Tools.showToast("删除失败");
					}
				}
			} else if ("addressAnalysis".equals(apiName)) {
				if (object instanceof Address) {
					// The address is kept both here, for later requests, and on the application,
					// for isCurrendAddress. The title becomes city and community joined by a
					// middle dot, for example "X·Y".
					Address response = (Address) object;
					mCurrentAddress = response;
					BaseApplication.getInstance().setCurrentAddress(response);
					StringBuffer stringBuffer = new StringBuffer();
					stringBuffer.append(response.getCity());
					stringBuffer.append("·");
					stringBuffer.append(response.getCommunity());
					String address = stringBuffer.toString();
					if (!StringUtils.isEmpty(address)) {
						mActivity.setTitleName(address);
					}
				}
			}

			if (mActivity != null) {
				// An address reply does not close the dialog. It runs next to the list request, so
				// arriving first would otherwise close the dialog opened for the list.
				if (!"addressAnalysis".equals(apiName)) {
					mActivity.dismissLoadingDialog();
				}
			}
		}
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo,
			String strMsg) {
		// A failed list load replaces the list with the no-network hint, but only when the
		// fragment's view exists. Tapping the hint reloads and swaps the two views back; any other
		// failure shows the server message as a toast.
		if (mListView != null && getView() != null
				&& "nearTopicList".equals(apiName)) {
			mListView.setVisibility(View.GONE);

			final View view = getView().findViewById(
					R.id.not_network_hint_layout);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					refreshData();
					mListView.setVisibility(View.VISIBLE);
					view.setVisibility(View.GONE);
				}
			});

		} else {
			Tools.showToast(strMsg);
		}

		// Every failure dismisses the dialog, restores isShowLoading and stops the pull
		// indicators, whichever request failed.
		if (mActivity != null) {
			mActivity.dismissLoadingDialog();
		}
		if (!isShowLoading) {
			isShowLoading = true;
		}
		onLoadFinish();
	}

	/**
	 * Takes the new address and reloads page 1 with the dialog shown. Unlike refreshData, it does
	 * not look up the address again. The title is city and community joined without a separator.
	 */
	@SuppressWarnings("unused")
	public void onEventMainThread(EventUpdateAddress event) {
		if (event != null) {
			Address address = event.getAddress();
			if (address != null) {
				mCurrentAddress = address;
				isShowLoading = true;
				isRefreshData = true;
				pageNum = 1;
				loadData();

				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(address.getCity());
				stringBuffer.append(address.getCommunity());
				String addressStr = stringBuffer.toString();
				if (!StringUtils.isEmpty(addressStr)) {
					mActivity.setTitleName(addressStr);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventRefreshNearTopic event) {
		if (event != null) {
			refreshData();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventUpdateLocation event) {
		if (event != null) {
			refreshData();
		}
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventTopicRefresh event) {
		// Acts only when the first visible position is above 1, that is, when the list has
		// scrolled past its top rows. It jumps back to the first row 10 pixels from the top and
		// starts a pull refresh when the event asks for one.
		if (event != null && mListView != null
				&& mListView.getFirstVisiblePosition() > 1) {
			mListView.setSelectionFromTop(0, 10);
			if (event.isRefresh()) {
				mListView.startRefresh("");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(EventLoginSuccess event) {
		if (event != null) {
			// Resumes the action recorded before sending the user to login, using the topic, view
			// or poster stored at that time.
			if (loginType == 1) {
				updatePraiseState(mTempTopic, mPraiseTextView);
			} else if (loginType == 2) {
				startMessageContent(mPoster);
			}
			// the action waited for is done: a later login resumes nothing
			loginType = 0;
		}
	}

	/**
	 * One holder type serves all row layouts. Only the fields for the inflated layout are filled,
	 * and the rest stay null.
	 */
	private static class ViewHolder {
		private ImageView userHeadImg;
		private TextView userName;
		private TextView nearAdvert;
		private TextViewEllipseEndFixed topicText;
		private TextView topicFullText;
		private LinearLayout topicExpand;
		private TextView topicTime;
		private TextView btnLocation;
		private TextView btnPraise;
		private TextView btnShare;
		private TextView btnComment;
		private TextView noGuideText;
		private TextViewEllipseEndFixed newsTitle;
		private ImageView newsImage;
		private TextView newsTime;
		private TextView newsBtnPraise;
		private TextView newsBtnComment;
		private TextView btnMoreNewsList;

		private View moreNewsLine;
		private View line;
	}

	/**
	 * Turns the topic list into rows of four view types. The constructor registers the adapter as
	 * the activity's sound listener, so audio callbacks reach stopAudio.
	 */
	private class NearAdapter extends BaseAdapter implements PlayEventListener {

		private static final String TAG = "NearAdapter";
		/**
		 * Created on first use. While it is null the adapter reports zero rows, and getItem
		 * returns null.
		 */
		private List<Topic> mListTopic;

		private LayoutInflater mInflater;

		/**
		 * A collapsed description shows 4 lines; expanding sets 100, which acts as no limit for
		 * normal text.
		 */
		private static final int TOPIC_TEXT_MAX_LINE = 4;
		/**
		 * Zero is both the category id of the placeholder Topic and the view type of its row.
		 */
		private static final int ITEM_TYPE_NO_NEAR_TOPIC = 0;

		private Drawable mDefaultVocieIcon;
		private TextView mCurrVoiceAnimTextView;
		private AnimationDrawable currentAnimDrawable;
		@SuppressWarnings("unused")
		private int currentPlayVoicePosition;

		public NearAdapter() {
			mDefaultVocieIcon = mActivity.getResources().getDrawable(
					R.drawable.near_topic_voice_anim_3);

			if (mDefaultUserIcon == null) {
				mDefaultUserIcon = mActivity.getResources().getDrawable(
						R.drawable.user_icon_default);
			}

			mActivity.setPlaySoundListener(this);
			mInflater = LayoutInflater.from(BaseApplication.getInstance());
		}

		/**
		 * Appends and never replaces, so a fresh page needs clearData first. A null or empty list
		 * is ignored.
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

		/**
		 * Removes by List.remove, which matches with equals. The list is redrawn even when nothing
		 * matched.
		 */
		public void removeTopic(Topic delTopic) {
			if (delTopic != null) {
				if (mListTopic != null && mListTopic.size() > 0) {
					mListTopic.remove(delTopic);
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Removes only the first placeholder found. When there is none, the method returns without
		 * redrawing.
		 */
		public void removeNotNearTopic() {
			if (mListTopic != null) {
				Topic t = null;
				for (Topic next : mListTopic) {
					if (next.getCategoryId() == ITEM_TYPE_NO_NEAR_TOPIC) {
						t = next;
						break;
					}
				}
				if (t == null) {
					return;
				}
				mListTopic.remove(t);
				notifyDataSetChanged();
			}
		}

		/**
		 * Each call appends a new placeholder Topic. onSuccess calls it right after clearing page
		 * 1, so that path yields just one.
		 */
		public void showNotNearTopic() {
			if (mListTopic == null) {
				mListTopic = new ArrayList<Topic>();
			}
			Topic topic = new Topic();
			topic.setCategoryId(ITEM_TYPE_NO_NEAR_TOPIC);
			mListTopic.add(topic);

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mListTopic != null ? mListTopic.size() : 0;
		}

		/**
		 * Out-of-range positions are caught and give null instead of throwing, and every bind path
		 * checks for null.
		 */
		@Override
		public Topic getItem(int position) {
			Topic topic = null;
			try {
				topic = mListTopic != null ? mListTopic.get(position) : null;
			} catch (Exception e) {
			}

			return topic;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 0:提示无话题，1:一般话题，2:新鲜事没有图片，3:新鲜事有图片
		@Override
		public int getItemViewType(int position) {
			int type = -1;
			Topic topic = getItem(position);
			if (topic != null) {
				int categoryId = topic.getCategoryId();
				if (categoryId == ITEM_TYPE_NO_NEAR_TOPIC) {
					type = ITEM_TYPE_NO_NEAR_TOPIC;
				} else {
					if (categoryId == 1) {
						type = 1;
					} else {
						// 配置图片 || 图片
						if (topic.getDisplayStyle() != 0
								&& topic.getListImage() == null) {
							type = 2;
						} else {
							if (topic.getListImage() != null
									&& topic.getListImage().size() > 0) {
								type = 3;
							} else {
								type = 2;
							}
						}
					}
				}
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must be larger than the highest type returned (3), or the list's recycler would fail
			// on that type.
			return 5;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			int itemType = getItemViewType(position);
			ViewHolder holder;
			// A recycled view always has the same type, since the list recycles by view type. Its
			// tag holds a holder filled for that layout.
			if (convertView == null) {
				if (itemType == ITEM_TYPE_NO_NEAR_TOPIC) {
					convertView = mInflater.inflate(R.layout.near_no_list_item,
							null);
					holder = new ViewHolder();
					holder.noGuideText = (TextView) convertView
							.findViewById(R.id.near_guide_text_3);
				} else if (itemType == 3) { // 有图片
					convertView = mInflater.inflate(
							R.layout.near_news_list_item_1, null);
					holder = new ViewHolder();
					holder.newsImage = (ImageView) convertView
							.findViewById(R.id.near_news_image_layout);
					holder.newsTitle = (TextViewEllipseEndFixed) convertView
							.findViewById(R.id.near_news_text);
					holder.newsTime = (TextView) convertView
							.findViewById(R.id.near_news_time);
					holder.newsBtnPraise = (TextView) convertView
							.findViewById(R.id.near_news_btn_praise);
					holder.newsBtnComment = (TextView) convertView
							.findViewById(R.id.near_news_btn_comment);
					holder.btnMoreNewsList = (TextView) convertView
							.findViewById(R.id.btn_more_news_list);

					holder.moreNewsLine = convertView
							.findViewById(R.id.more_news_line);
					holder.line = convertView.findViewById(R.id.line);
				} else if (itemType == 2) { // 无图片
					convertView = mInflater.inflate(
							R.layout.near_news_list_item, null);
					holder = new ViewHolder();
					holder.newsImage = (ImageView) convertView
							.findViewById(R.id.near_news_image_layout);
					holder.newsTitle = (TextViewEllipseEndFixed) convertView
							.findViewById(R.id.near_news_text);
					holder.newsTime = (TextView) convertView
							.findViewById(R.id.near_news_time);
					holder.newsBtnPraise = (TextView) convertView
							.findViewById(R.id.near_news_btn_praise);
					holder.newsBtnComment = (TextView) convertView
							.findViewById(R.id.near_news_btn_comment);
					holder.btnMoreNewsList = (TextView) convertView
							.findViewById(R.id.btn_more_news_list);

					holder.moreNewsLine = convertView
							.findViewById(R.id.more_news_line);
					holder.line = convertView.findViewById(R.id.line);
				} else {
					convertView = mInflater.inflate(R.layout.near_list_item,
							null);
					holder = new ViewHolder();
					holder.userHeadImg = (ImageView) convertView
							.findViewById(R.id.near_user_head_img);
					holder.userName = (TextView) convertView
							.findViewById(R.id.near_user_name);
					holder.nearAdvert = (TextView) convertView
							.findViewById(R.id.near_advert);
					holder.topicText = (TextViewEllipseEndFixed) convertView
							.findViewById(R.id.near_topic_text);
					holder.topicFullText = (TextView) convertView
							.findViewById(R.id.near_topic_full_text);
					holder.topicExpand = (LinearLayout) convertView
							.findViewById(R.id.near_topic_expand);
					holder.topicTime = (TextView) convertView
							.findViewById(R.id.near_time);
					holder.btnLocation = (TextView) convertView
							.findViewById(R.id.near_btn_location);
					holder.btnPraise = (TextView) convertView
							.findViewById(R.id.near_btn_praise);
					holder.btnShare = (TextView) convertView
							.findViewById(R.id.near_btn_share);
					holder.btnComment = (TextView) convertView
							.findViewById(R.id.near_btn_comment);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 绑定数据
			if (itemType == ITEM_TYPE_NO_NEAR_TOPIC) {
				// The underlined invitation opens the release screen; the listener is set again on
				// every bind.
				holder.noGuideText.setText(Html.fromHtml("<u>分享给大家吧</u>"));
				holder.noGuideText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BaseApplication.getInstance(),
								ReleaseTopicActivity.class);
						startActivity(intent);
					}
				});
			} else if (itemType == 1) {
				bindView(position, holder);
			} else {
				bindNewsView(position, holder);
			}

			return convertView;
		}

		/**
		 * Binds types 2 and 3. Types 2 and 3 read the same holder fields, so both layouts must
		 * have the same view ids.
		 */
		private void bindNewsView(final int position, final ViewHolder holder) {
			final Topic topic = getItem(position);
			if (topic != null && holder != null) {
				ExtNews extNews = topic.getExtNews();
				if (extNews != null) {
					holder.newsTitle.clearText();
					holder.newsTitle.setText(extNews.getTitle());
				}

				final ImageView imageView = holder.newsImage;

				ArrayList<Image> listImage = topic.getListImage();
				// For a type 2 row the image list is null or empty, so only type 3 rows reach the
				// branch that loads an image.
				if (listImage != null && listImage.size() > 0) {
					Image image = listImage.get(0);
					final String iconUrl;

					imageView.setImageResource(R.drawable.default_topic_img);
					if (image != null) {
						iconUrl = image.getThumbnailUrl();

						// Loading waits for a posted runnable so the request can use the view's
						// measured width and height as the decode size.
						imageView.post(new Runnable() {

							@Override
							public void run() {
								int width = imageView.getWidth();
								int height = imageView.getHeight();

								String url = iconUrl;

								imageView.setTag(url);
								if (!StringUtils.isEmpty(url)) {
									imageView.setVisibility(View.VISIBLE);
									BaseApplication
											.getInstance()
											.getImageLoader()
											.get(url,
													VolleyUtil
															.getImageListener(imageView),
													width, height);
								} else {
									imageView.setVisibility(View.GONE);
								}
							}
						});
					} else {
						imageView.setVisibility(View.GONE);
					}
				} else {
					imageView.setVisibility(View.GONE);
				}

				// 新鲜事发布时间
				setTopicDate(holder.newsTime, topic.getDate());

				// 新鲜事赞
				setPraiseTopic(holder.newsBtnPraise, topic);

				// 新鲜事聊天
				setCommentTopic(holder.newsBtnComment, topic);

				// LastNews
				if (topic.isLastNews()) {
					holder.btnMoreNewsList.setVisibility(View.VISIBLE);
					holder.moreNewsLine.setVisibility(View.VISIBLE);
					holder.btnMoreNewsList
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									float lat = 0;
									float lng = 0;
									if (mCurrentAddress != null) {
										lat = mCurrentAddress.getLat();
										lng = mCurrentAddress.getLng();
									} else {
										BasePreferences preferences = BasePreferences
												.getInstance();
										lat = preferences.getLatitude();
										lng = preferences.getLongitude();
									}
									Intent intent = new Intent(
											BaseApplication.getInstance(),
											NearbyNewsListActivity.class);
									intent.putExtra("lat", lat);
									intent.putExtra("lng", lng);
									startActivity(intent);
									UmengEvent.onEvent(UmengEvent.NEARLIST_NEARNEWS_LIST);
								}
							});

					holder.line.setVisibility(View.GONE);
				} else {
					holder.btnMoreNewsList.setVisibility(View.GONE);
					holder.moreNewsLine.setVisibility(View.GONE);

					holder.line.setVisibility(View.VISIBLE);
				}

			}
		}

		/**
		 * Binds type 1 rows. Each part is set on every bind, so a recycled view shows no state
		 * left from an earlier topic.
		 */
		private void bindView(int position, ViewHolder holder) {
			Topic topic = getItem(position);
			if (topic != null && holder != null) {

				// 用户资料
				User poster = topic.getUser();
				if (poster != null) {
					// 话题用户头像
					setUserHeadImg(holder.userHeadImg, poster);

					// 话题用户名称
					holder.userName.setText(poster.getName());
				}

				// 话题简介，全文
				setTopicDesc(holder.topicText, holder.topicFullText, topic);

				// 展开话题内容
				setTopicExpand(position, holder.topicExpand, topic);

				// 话题发布时间
				setTopicDate(holder.topicTime, topic.getDate());

				// 话题发布位置
				String address = topic.getAddress();
				if (!StringUtils.isEmpty(address)) {
					holder.btnLocation.setText(address);
					holder.btnLocation.setVisibility(View.VISIBLE);
				} else {
					holder.btnLocation.setVisibility(View.GONE);
				}

				// 广告标记
				if (topic.getAdvertType() == 1) {
					// An advert type of 1 shows the advert marker; any other value hides it.
					holder.nearAdvert.setVisibility(View.VISIBLE);
				} else {
					holder.nearAdvert.setVisibility(View.GONE);
				}

				// 赞话题、点赞数
				setPraiseTopic(holder.btnPraise, topic);

				// 分享
				setShareTopic(holder.btnShare, topic);

				// 评论
				setCommentTopic(holder.btnComment, topic);
			}
		}

		/**
		 * The decode size comes from the avatar's layout params. The click listener is attached
		 * only when the poster has an icon. A logged-out tap parks the poster with loginType 2 and
		 * opens login, and EventLoginSuccess later opens the profile.
		 */
		private void setUserHeadImg(ImageView headImgView, final User poster) {
			final Image image = poster.getIcon();
			headImgView.setImageDrawable(mDefaultUserIcon);

			if (image != null) {
				String url = image.getThumbnailUrl();
				int width = headImgView.getLayoutParams().width;
				int height = headImgView.getLayoutParams().height;
				headImgView.setTag(url);

				if (!StringUtils.isEmpty(url)) {
					BaseApplication
							.getInstance()
							.getImageLoader()
							.get(url,
									VolleyUtil.getImageListener(headImgView),
									width, height, true);
				}

				headImgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mActivity != null) {
							if (mActivity.isCheckCurrentUser()) {
								startMessageContent(poster);
							} else {
								// 需要登录
								loginType = 2;
								mPoster = poster;
								Intent intent = new Intent(
										BaseApplication.getInstance(),
										LoginActivity.class);
								startActivity(intent);
							}
						}
					}
				});
			}
		}

		/**
		 * The expanded state lives on the Topic, so a row rebound after scrolling keeps its
		 * expansion. Tapping the full-text view expands the text at once and records the state.
		 */
		private void setTopicDesc(TextViewEllipseEndFixed topicText,
				TextView fullText, Topic topic) {
			if (topicText != null) {
				topicText.clearText();
				String desc = topic.getDesc();
				if (!StringUtils.isEmpty(desc)) {
					topicText.setText(desc);

					if (topic.isExpandText()) {
						topicText.setMaxLines(100);
					} else {
						topicText.setMaxLines(TOPIC_TEXT_MAX_LINE);
					}

					if (fullText != null) {
						topicText.setFullTextView(fullText);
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
		 * Old image views are removed first, because recycled rows would otherwise pile up images
		 * from earlier topics.
		 */
		private void setTopicExpand(int position, LinearLayout topicExpand,
				Topic topic) {
			if (topicExpand != null) {
				if (topicExpand.getChildCount() > 0) {
					topicExpand.removeAllViews();
				}

				if (mInflater == null) {
					mInflater = LayoutInflater.from(BaseApplication
							.getInstance());
				}

				ArrayList<Image> listImg = topic.getListImage();
				bindTopicImg(topicExpand, listImg);
			}
		}

		/**
		 * Exactly one image uses the single-image layout at a fixed size from resources. Any other
		 * count, zero included, uses the grid layout. An empty list still adds an empty grid.
		 */
		private void bindTopicImg(LinearLayout topicExpand,
				final ArrayList<Image> listImg) {
			if (listImg != null) {
				final int size = listImg.size();
				if (size == 1) {
					final Image image = listImg.get(0);
					if (image != null) {
						View view = mInflater.inflate(
								R.layout.near_topic_expand_item1, null);
						ImageView imageView = (ImageView) view
								.findViewById(R.id.topic_img_0);
						if (imageView != null) {
							// Falls back to dp2px values when there is no activity to read
							// dimensions from.
							int width = 0;
							int height = 0;

							if (mActivity != null) {
								width = (int) mActivity
										.getResources()
										.getDimension(R.dimen.near_topic_img_w);
							} else {
								width = Tools.dp2px(190);
							}

							if (mActivity != null) {
								height = (int) mActivity
										.getResources()
										.getDimension(R.dimen.near_topic_img_h);
							} else {
								height = Tools.dp2px(128);
							}

							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
									.getLayoutParams();
							if (params != null && width > 0 && height > 0) {
								params.width = width;
								params.height = height;
								imageView.setLayoutParams(params);
							}

							loadImg(imageView, image.getThumbnailUrl(), width,
									height, listImg, 0);
							topicExpand.addView(view);
						}
					}
				} else {// 如果图片数量不是1个，会显示布局2
					View view = mInflater.inflate(
							R.layout.near_topic_expand_item2, null);
					String imageViewIdName;
					ImageView imageView;
					int imgId;
					for (int i = 0; i < size; i++) {
						final Image image = listImg.get(i);
						if (image != null) {
							// Image i fills the view named topic_img_(i+1). For example, index 0
							// uses topic_img_1 and index 8 uses topic_img_9. When the name lookup
							// throws, such as when mActivity is null, the switch gives the same id
							// for the first nine indexes.
							imageViewIdName = "topic_img_" + (i + 1);
							imgId = 0;
							final int index = i;
							try {
								imgId = NearFragment.this.getResources().getIdentifier(
										imageViewIdName, "id",
										mActivity.getPackageName());
							} catch (Exception e) {
								if (imgId <= 0) {
									if (i == 0) {
										imgId = R.id.topic_img_1;
									} else if (i == 1) {
										imgId = R.id.topic_img_2;
									} else if (i == 2) {
										imgId = R.id.topic_img_3;
									} else if (i == 3) {
										imgId = R.id.topic_img_4;
									} else if (i == 4) {
										imgId = R.id.topic_img_5;
									} else if (i == 5) {
										imgId = R.id.topic_img_6;
									} else if (i == 6) {
										imgId = R.id.topic_img_7;
									} else if (i == 7) {
										imgId = R.id.topic_img_8;
									} else if (i == 8) {
										imgId = R.id.topic_img_9;
									}
								}
							}

							imageView = (ImageView) view.findViewById(imgId);
							if (imageView != null) {
								// Reaching the fourth image reveals the second grid row, and
								// reaching the seventh reveals the third.
								if (index == 3) {
									view.findViewById(
											R.id.topic_img_line_2_layout)
											.setVisibility(View.VISIBLE);
								} else if (index == 6) {
									view.findViewById(
											R.id.topic_img_line_3_layout)
											.setVisibility(View.VISIBLE);
								}

								final ImageView targetView = imageView;
								targetView.post(new Runnable() {

									@Override
									public void run() {
										if (LogUtils.DEBUG) {
											LogUtils.d(
													TAG,
													"imageView w = "
															+ targetView
																	.getWidth()
															+ ", imageView h = "
															+ targetView
																	.getHeight());
										}
										// Each grid cell is made square by copying its measured
										// width into its height before the load uses both as the
										// decode size.
										int width = targetView.getWidth();
										int height = width;

										LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) targetView
												.getLayoutParams();
										if (params != null && width > 0
												&& height > 0) {
											params.height = height;
										}

										if (LogUtils.DEBUG) {
											LogUtils.d(TAG,
													"params.width w = "
															+ params.width
															+ ", params.height h = "
															+ params.height);
										}

										loadImg(targetView,
												image.getThumbnailUrl(), width,
												height, listImg, index);

										targetView
												.setVisibility(View.VISIBLE);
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
		 * Sets the placeholder and then starts the load. The whole image list is kept in a tag so
		 * a tap opens the preview at this image's position with the same size extras.
		 */
		private void loadImg(ImageView imageView, String url, final int width,
				final int height, final ArrayList<Image> listImg,
				final int position) {
			imageView.setImageResource(R.drawable.default_topic_img);
			if (!StringUtils.isEmpty(url)) {
				imageView.setTag(url);
				BaseApplication
						.getInstance()
						.getImageLoader()
						.get(url, VolleyUtil.getImageListener(imageView), width,
								height);
			}
			imageView.setTag(R.id.tag_list_img, listImg);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					@SuppressWarnings("unchecked")
					ArrayList<Image> imgs = (ArrayList<Image>) v
							.getTag(R.id.tag_list_img);

					Intent intent = new Intent(BaseApplication.getInstance(),
							ImagePreviewActivity.class);
					intent.putExtra("imagePosition", position);
					intent.putExtra("imageHidth", height);
					intent.putExtra("imageWidth", width);
					intent.putExtra("listImage", imgs);
					startActivity(intent);
				}
			});
		}

		private void setTopicDate(TextView topicTime, long date) {
			// A date of zero or less leaves the time text untouched.
			if (topicTime != null && date > 0) {
				String formateDate = DateUtils.getTimeDisplay(date);
				if (LogUtils.DEBUG) {
					LogUtils.d(TAG, "话题发布日期格式化时间：date= " + date
							+ ", formateDate= " + formateDate);
				}
				topicTime.setText(formateDate);
			}
		}

		/**
		 * Shows delete only for topics the user released (flag 1). A tap stores the topic in
		 * mTempTopic so the deleteTopic reply knows which row to remove.
		 */
		private void setDelTopic(TextView btnDel, final Topic topic) {
			if (btnDel != null) {
				if (topic.getIsSelfRelease() == 1) {// 自主发布的话题，可以删除
					btnDel.setVisibility(View.VISIBLE);
					btnDel.setTag(R.id.topic_obj, topic);

					btnDel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Topic tempTopic = (Topic) v
									.getTag(R.id.topic_obj);
							if (tempTopic != null) {
								mTempTopic = tempTopic;
								long topicId = tempTopic.getId();
								DeleteTopicRequest request = new DeleteTopicRequest(
										topicId);
								RequestApiData
										.getInstance()
										.deleteTopic(request,
												DeleteTopicResponse.class,
												NearFragment.this);
							}
						}
					});

				} else {
					btnDel.setVisibility(View.GONE);
				}
			}
		}

		private void setPraiseTopic(final TextView btnPraise, final Topic topic) {
			if (btnPraise != null) {
				// The filled icon means already praised. A negative count is shown as 0. A
				// logged-out tap parks the topic and view with loginType 1 before opening login.
				if (topic.getIsCollect() == 1) {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.btn_praise_fs, 0, 0, 0);
				} else {
					btnPraise.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.btn_praise, 0, 0, 0);
				}

				long collectNum = topic.getCollectNum();
				if (collectNum <= 0) {
					collectNum = 0;
				}

				btnPraise.setText(String.valueOf(collectNum));

				btnPraise.setTag(R.id.topic_obj, topic);
				btnPraise.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mActivity != null) {
							final Topic tempTopic = (Topic) v
									.getTag(R.id.topic_obj);
							if (mActivity.isCheckCurrentUser()) {
								updatePraiseState(tempTopic, btnPraise);
							} else {
								loginType = 1;
								mTempTopic = tempTopic;
								mPraiseTextView = btnPraise;
								Intent intent = new Intent(
										BaseApplication.getInstance(),
										LoginActivity.class);
								startActivity(intent);
							}
						}
					}
				});
			}
		}

		private void setShareTopic(TextView btnShare, final Topic topic) {
			if (btnShare != null) {
				btnShare.setTag(R.id.topic_obj, topic);
				btnShare.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final Topic tempTopic = (Topic) v
								.getTag(R.id.topic_obj);
						if (tempTopic != null) {
							// Sharing is left to the activity; the topic is read from the tapped
							// view's tag.
							mActivity.share(tempTopic);
						}
					}
				});
			}
		}

		private void setCommentTopic(TextView btnComment, final Topic topic) {
			if (btnComment != null) {
				btnComment.setTag(R.id.topic_obj, topic);

				// The count shown is personalLetterNum, with negatives shown as 0. A tap routes as
				// a row tap does, with "from" set to "topicComment".
				long personalLetterNum = topic.getPersonalLetterNum();
				if (personalLetterNum <= 0) {
					personalLetterNum = 0;
				}

				btnComment.setText(String.valueOf(personalLetterNum));

				btnComment.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
						if (tempTopic != null) {
							if (tempTopic.getCategoryId() == 2
									&& tempTopic.getExtNews() != null) {// 新鲜事
								openNewsDetail(tempTopic, "topicComment");
								UmengEvent.onEvent(UmengEvent.NEARLIST_NEARNEWS_LIST_CHAT);
							} else {
								openTopicDetail(tempTopic, "topicComment");
								UmengEvent.onEvent(UmengEvent.NEARLIST_TOPIC_COMMENT);
							}
						}
					}
				});
			}
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			// Playback ending, an error, or rebackDefaultStatus all end in stopAudio; an error
			// also calls release on the activity.
			stopAudio();
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			return false;
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			stopAudio();
			if (mActivity != null) {
				mActivity.release();
			}
			return false;
		}

		@Override
		public void rebackDefaultStatus() {
			stopAudio();
		}

		/**
		 * Playback is stopped through the activity. The animation stop and icon reset run through
		 * runOnUiThread so they happen on the UI thread whichever thread called, and any exception
		 * is ignored.
		 */
		private void stopAudio() {
			if (mActivity != null) {
				mActivity.stop();
				if (currentAnimDrawable != null) {
					try {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								currentAnimDrawable.stop();
								if (mCurrVoiceAnimTextView != null) {
									mCurrVoiceAnimTextView
											.setCompoundDrawablesWithIntrinsicBounds(
													mDefaultVocieIcon, null,
													null, null);
								}
							}

						});

					} catch (Exception e) {
					}
				}
			}

		}

	}

	/**
	 * Toggles the praise locally before sending the request. For example, praised with 5 becomes
	 * unpraised with 4 and action 2, unpraised with 5 becomes praised with 6 and action 1, and
	 * praised with 0 stays at 0. The reply comes back under "collectTopic".
	 */
	private void updatePraiseState(Topic topic, TextView praiseTextView) {
		if (topic != null && praiseTextView != null) {
			if (topic.getCategoryId() == 2) {
				UmengEvent.onEvent(UmengEvent.NEARLIST_NEARNEWS_LIST_PRAISE);
			} else {
				UmengEvent.onEvent(UmengEvent.NEARLIST_TOPIC_PRAISE);
			}
			int actionId = 0;

			int isCollect = topic.getIsCollect();// 0:未赞 1:已赞
			long num = topic.getCollectNum();

			if (isCollect == 1) {
				topic.setIsCollect(0);
				topic.setCollectNum(num > 0 ? num - 1 : 0);
				actionId = 2;
				praiseTextView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.btn_praise, 0, 0, 0);
			} else {
				topic.setIsCollect(1);
				topic.setCollectNum(num + 1);
				actionId = 1;
				praiseTextView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.btn_praise_fs, 0, 0, 0);
			}

			num = topic.getCollectNum();
			if (num <= 0) {
				num = 0;
			}
			praiseTextView.setText(String.valueOf(num));

			long topicId = topic.getId();
			CollectTopicRequest request = new CollectTopicRequest(topicId,
					actionId);
			RequestApiData.getInstance().collectTopic(request,
					CollectTopicResponse.class, this);
		}
	}

	/**
	 * Opens the given poster's profile screen and logs the matching event. It is used both for
	 * direct avatar taps and for taps resumed after login.
	 */
	private void startMessageContent(User poster) {
		BaseApplication application = BaseApplication.getInstance();
		Intent intent = new Intent(application, UserInfoActivity.class);
		intent.putExtra("user", poster);
		startActivity(intent);
		UmengEvent.onEvent(UmengEvent.NEARLIST_TOPIC_ICONCHAT);
	}
}
