/*
 * Shows one news topic: a list header holds a WebView with the article page and praise, report and
 * share buttons, and the list body shows the topic's comments through NewsDetailAdapter. Comments
 * come from a getTopicChat request. For a topic with ExtNews the request waits until
 * MyWebViewClient sees the page finish; otherwise onCreate sends it at once, and isLoading keeps
 * the two paths from both firing. Every network call reports back to this activity, and
 * onResponeStart, onSuccess and onFailure branch on the API name. The bottom bar switches between
 * typing and hold-to-record voice and can add an image, and all three kinds of comment go out
 * through sendMsg. A logged-out action is parked in loginType plus mTempTopic or mTempRequest and
 * run by the EventLoginSuccess handler on the event bus, which initBottomLayout registers and
 * onDestroy unregisters.
 */
package com.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventDelMyTopic;
import com.app.listener.EventLoginSuccess;
import com.app.listener.EventRecordComplete;
import com.app.listener.EventRecordStatus;
import com.app.listener.EventRefreshNearTopic;
import com.app.model.DialogModel;
import com.app.model.ExtNews;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.TopicChatDetailItem;
import com.app.model.TopicChatItem;
import com.app.model.User;
import com.app.model.request.CollectTopicRequest;
import com.app.model.request.CommentTopicChatItemRequest;
import com.app.model.request.DeleteCommentRequest;
import com.app.model.request.DeleteTopicRequest;
import com.app.model.request.GetTopicChatRequest;
import com.app.model.response.CollectTopicResponse;
import com.app.model.response.CommentTopicChatItemResponse;
import com.app.model.response.DeleteCommentResponse;
import com.app.model.response.DeleteTopicResponse;
import com.app.model.response.GetTopicChatResponse;
import com.app.model.response.UserReportResponse;
import com.app.ui.MediaPlayerActivity;
import com.app.ui.adapter.NewsDetailAdapter;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.InsertPictureDialog;
import com.app.widget.NotificationDialog;
import com.app.widget.RecordVoiceDialog;
import com.app.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Also serves as the click listener for the bottom bar and for views with ids topic_comment_del,
 * topic_comment_reply and topic_comment_text; those views carry their TopicChatItem under the
 * tag_obj tag.
 */
public class NearbyNewsDetailActivity extends MediaPlayerActivity implements ResponeCallBack,
		View.OnClickListener {
	/**
	 * Sent with pageNum in every GetTopicChatRequest; pageNum is never advanced in this class, so
	 * each load asks for page 1 with a page size of 20.
	 */
	private static final int pageSize = 20;// 页大小
	private ListView mListView;
	private TextView mTopicBtnPraiseView;// 点赞
	private TextView mTopicBtnReportView;// 举报
	private TextView mTopicBtnShareView;// 分享
	private NewsDetailAdapter mAdapter;
	private TextView mCommentTitleView;
	private EditText editText;
	private ImageView voiceIView;
	private Button voiceHintBtn;
	private ImageView addImgView;
	private TextView sendView;
	private RecordVoiceDialog voiceDialog;
	private LinearLayout mActionLayout;
	private View mLine;
	private View mLine2;
	private WebView mWebView;
	private WebView mBgWebView;
	private int pageNum = 1;// 记录默认页码

	/**
	 * Screen width minus the list padding on both sides, set in onCreate; it sizes the
	 * single-image layout in bindTopicImg.
	 */
	private int defaultImgWidth = 0;
	/**
	 * True while the voice icon is shown, so the next tap on it switches to voice mode; onClick
	 * flips it, and typing, sending or replying set it back to true.
	 */
	private boolean isShowVoice = true;
	/**
	 * Topic whose praise was tapped while logged out; toggled after login, then cleared by a
	 * collectTopic success.
	 */
	private Topic mTempTopic = null;
	/**
	 * Chooses the action run after login: 1 praise, 2 send the parked comment request, 3 open the
	 * topic owner's page, any other value open the user held by the adapter.
	 */
	private int loginType = 0;
	/**
	 * The deleteComment response does not say which comment was removed, so the row to drop is
	 * remembered here when the delete is confirmed.
	 */
	private TopicChatItem mDelTopicChatItem = null;
	/**
	 * Comment request built while logged out; sent after login and cleared by a successful comment
	 * response.
	 */
	private CommentTopicChatItemRequest mTempRequest = null;
	/**
	 * Set by bindHeadView from the intent's topic. While it is null, loadData falls back to the
	 * topicId extra, and sending text, voice or images does nothing.
	 */
	private Topic mTopic;
	private String toName = null;
	/**
	 * Set when the keyboard was forced open because the page was opened from a topic comment; the
	 * first send resets the window mode and clears it.
	 */
	private boolean isAutoSoftInput = false;// 是否默认弹出键盘
	/**
	 * True from loadData until a getTopicChat success or any failure; onPageFinished reads it to
	 * avoid starting a second load.
	 */
	private boolean isLoading = false;
	/**
	 * Makes sure the "no more" footer is added only once; it goes from false to true and is never
	 * reset.
	 */
	private boolean isAddPaddingBottomVie = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 界面布局
		setContentView(R.layout.news_detail_list_view_layout);
		// May be null when the caller passes only a topicId; the title then stays at the default
		// until the response brings the topic.
		Topic topic = (Topic) getIntent().getSerializableExtra("topic");
		// 初始化ActionBar
		initActionBar(topic);
		mListView = (ListView) findViewById(R.id.topic_detail_list_view);
		int screenW = BasePreferences.getInstance().getScreenWidth();
		float padding = getResources().getDimension(R.dimen.topic_detail_list_view_padding) * 2;
		// For example, a 1080 px screen with a padding dimension of 15 px gives 1080 - 30 = 1050.
		defaultImgWidth = Math.round(screenW - padding);
		// Must run before bindHeadView, which uses the WebViews and buttons found in the header.
		initHeadView();
		bindHeadView(topic);
		// with no article page to wait for, the comments are asked for at once
		if (topic == null || topic.getExtNews() == null) {
			loadData();
		}
		mAdapter = new NewsDetailAdapter(this);
		// 监听adapter添加评论列的接口
		mAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				if (mCommentTitleView != null && mAdapter != null) {
					int count = mAdapter.getCount();
					if (count > 0) {
						mCommentTitleView.setVisibility(View.VISIBLE);
					} else {
						mCommentTitleView.setVisibility(View.GONE);
					}
				}
			}
		});
		mListView.setAdapter(mAdapter);
		initBottomLayout();
	}
	
	/**
	 * Uses the ExtNews title when present and the default title otherwise; onSuccess calls it
	 * again with the response topic when no topic came with the intent.
	 */
	private void initActionBar(Topic topic){
		// 初始化ActionBar
		String title = "话题详情";
		if(topic != null){
			ExtNews extNews = topic.getExtNews();
			if(extNews != null){
				title = extNews.getTitle();
			}
		}
		ActionBarFragment actionBarFragment = (ActionBarFragment) this.getSupportFragmentManager()
				.findFragmentById(R.id.topic_detail_action_bar_fragment);
		actionBarFragment.setTitleName(title);
		// 返回
		actionBarFragment.setLeftBtnImage(R.drawable.btn_back,
				new ActionBarFragment.IActionBarLeftOnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		if (editText != null)
			Tools.hideSystemSoftInputKeyboard(editText);
		finish();
	}

	private void initHeadView() {
		// The header is added to the list, so the article page scrolls together with the comments
		// below it.
		View headView = getLayoutInflater().inflate(R.layout.news_details_top_layout, null);
		mWebView = (WebView) headView.findViewById(R.id.news_web_view);// webView
		mBgWebView = (WebView) headView.findViewById(R.id.news_web_view2);// 后台webView
		// 点赞
		mTopicBtnPraiseView = (TextView) headView.findViewById(R.id.topic_detail_btn_praise);// 点赞
		// 分割线
		mLine = headView.findViewById(R.id.line);// 第一条分割线
		mLine2 = headView.findViewById(R.id.line2);// 第二条分割线
		// 操作布局
		mActionLayout = (LinearLayout) headView.findViewById(R.id.action_layout);// 操作布局
		// 分享
		mTopicBtnShareView = (TextView) headView.findViewById(R.id.topic_detail_btn_share);// 分享
		// 举报
		mTopicBtnReportView = (TextView) headView.findViewById(R.id.topic_detail_report);// 举报
		mCommentTitleView = (TextView) headView.findViewById(R.id.comment_title);// 评论标题
		mListView.addHeaderView(headView);
		mListView.setHeaderDividersEnabled(false);
	}

	private void initBottomLayout() {
		// 初始化接收事件通道
		EventBusHelper.getDefault().register(this);
		voiceIView = (ImageView) findViewById(R.id.voice_img);
		voiceIView.setOnClickListener(this);
		voiceHintBtn = (Button) findViewById(R.id.voice_hint_btn);
		// Press opens the recording dialog with a name of the user id, an underscore and the
		// current milliseconds, or "nologin_" plus milliseconds when logged out; release closes
		// it. Returning false leaves the button's own touch handling in place.
		voiceHintBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Created lazily on the first touch and reused; the EventRecordComplete handler
				// closes this same instance.
				if (voiceDialog == null)
					voiceDialog = new RecordVoiceDialog(NearbyNewsDetailActivity.this);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					User user = BaseApplication.getInstance().getCurrentUser();
					if (user != null)
						voiceDialog.show(user.getId() + "_" + System.currentTimeMillis());
					else
						voiceDialog.show("nologin_" + System.currentTimeMillis());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (voiceDialog.isShowing())
						voiceDialog.dismiss();
				} // 其它情况忽略
				return false;
			}
		});
		// 文本输入框
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On release, switches back to text mode so the next tap on the voice icon goes to
				// voice mode.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 点击文本框切换键盘
					voiceIView.setImageResource(R.drawable.btn_voice_selector);
					voiceHintBtn.setVisibility(View.GONE);
					editText.setVisibility(View.VISIBLE);
					isShowVoice = true;
					Tools.showSystemSoftInputKeyboard(editText);
				}
				return false;
			}
		});
		// 页面来源
		String from = getIntent().getStringExtra("from");
		// Opening from a topic comment forces the keyboard open with focus on the text field;
		// isAutoSoftInput records that so the first send can undo it.
		if ("topicComment".equals(from)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			editText.requestFocus();
			isAutoSoftInput = true;
		}
		addImgView = (ImageView) findViewById(R.id.add_img);
		addImgView.setOnClickListener(this);
		sendView = (TextView) findViewById(R.id.send_btn);
		// Starts disabled; the TextWatcher enables it once the field holds text.
		sendView.setEnabled(false);
		sendView.setOnClickListener(this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (LogUtils.DEBUG)
					LogUtils.e("setOnEditorActionListener 点击键盘发送" + "actionId "
							+ actionId + ", " + " event " + (event != null ? event.getKeyCode() : "null"));
				// The search action or an Enter or D-pad center key hides the keyboard and clicks
				// send, which runs the send branch of onClick; returning false leaves the key
				// event unconsumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
					sendView.performClick();
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send button is shown and enabled only while the field is non-empty, and
				// hidden as soon as it is cleared.
				if (s != null && s.length() > 0) {
					sendView.setEnabled(true);
					sendView.setVisibility(View.VISIBLE);
				} else {
					sendView.setEnabled(false);
					sendView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Set before the request goes out so that onPageFinished does not start another load while
		// this one runs.
		isLoading = true;
		long topicId = 0;
		// Uses the bound topic's id when there is one, else the topicId extra, which defaults to
		// 0.
		if(mTopic == null){
			topicId = this.getIntent().getLongExtra("topicId", 0);
		}else{
			topicId = mTopic.getId();
		}
		GetTopicChatRequest request = new GetTopicChatRequest(topicId, pageNum, NearbyNewsDetailActivity.pageSize);
		RequestApiData.getInstance().getTopicChat(request, GetTopicChatResponse.class, this);
	}

	@Override
	public void onResponeStart(String apiName) {
		// Each API gets its own loading message; collectTopic has none, so praising shows no
		// dialog. onSuccess and onFailure both dismiss the dialog at the end.
		if ("getTopicChat".equals(apiName)) {
			showLoadingDialog("正在加载");
		} else if ("commentTopicChatItem".equals(apiName)) {
			showLoadingDialog("正在加载");
		} else if ("deleteTopic".equals(apiName)) {
			showLoadingDialog("正在删除");
		} else if ("userReport".equals(apiName)) {
			showLoadingDialog("正在加载");
		} else if ("deleteComment".equals(apiName)) {
			showLoadingDialog("正在删除评论");
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {

	}

	@Override
	public void onSuccess(String apiName, Object object) {
		if ("getTopicChat".equals(apiName)) {
			if (object instanceof GetTopicChatResponse) {
				GetTopicChatResponse response = (GetTopicChatResponse) object;
				Topic newTopic = response.getTopic();
				// Only the title is taken from the response topic; mTopic keeps the value it had.
				if(mTopic == null){
					initActionBar(newTopic);
				}
				if (mAdapter != null) {
					ArrayList<TopicChatItem> listTopicChatItem = response.getListTopicChatItem();
					// setData is given the whole returned page, and the observer registered in
					// onCreate updates the heading.
					mAdapter.setData(listTopicChatItem);
					mAdapter.notifyDataSetChanged();
					// 底部添加"没有更多"布局
					if (mAdapter.getCount() > 0 && !isAddPaddingBottomVie) {
						View view = LayoutInflater.from(BaseApplication.getInstance()).inflate(
								R.layout.not_more_footer_layout, null);
						mListView.addFooterView(view);
						isAddPaddingBottomVie = !isAddPaddingBottomVie;
					}
				}
			}
			isLoading = false;
		} else if ("commentTopicChatItem".equals(apiName)) {
			if (object instanceof CommentTopicChatItemResponse) {
				CommentTopicChatItemResponse response = (CommentTopicChatItemResponse) object;
				// The keyboard is hidden for any comment response; state 1 then clears the field,
				// disables send, drops the parked request and appends the new comment.
				Tools.hideSystemSoftInputKeyboard(editText);
				if (response.getState() == 1) {
					if (editText != null)
						editText.setText("");
					if (sendView != null)
						sendView.setEnabled(false);
					if (mTempRequest != null) {
						mTempRequest = null;
					}
					if (mAdapter != null) {
						mAdapter.addTopicChatItem(response.getTopicChatItem());
						if (mListView != null) {
							// Posted so the scroll runs after the list has laid out the new row;
							// getCount includes the header and footer views, and the target row is
							// placed 100 px from the top.
							mListView.post(new Runnable() {
								@Override
								public void run() {
									try {
										mListView.setSelectionFromTop(mListView.getCount() - 1,
												100);
									} catch (Exception e) {
									}
								}
							});
						}
					}
					// Cleared only on success, so after a failed send the reply prefix is still
					// applied on the next try.
					toName = null;
				}
			}
		} else if ("collectTopic".equals(apiName)) {
			// The praise icon and count were already changed in updatePraiseState; success only
			// drops the topic parked for login.
			if (object instanceof CollectTopicResponse && mTempTopic != null) {
				mTempTopic = null;
			}
		} else if ("deleteTopic".equals(apiName)) {
			if (object instanceof DeleteTopicResponse) {
				DeleteTopicResponse response = (DeleteTopicResponse) object;
				if (response.getState() == 1) {
					// On success, nearby topics are refreshed at once and EventDelMyTopic follows
					// 500 ms later on the main thread, then the page closes with a toast.
					EventBusHelper.getDefault().post(new EventRefreshNearTopic());
					// 延迟刷新我的圈子
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							EventBusHelper.getDefault().post(
									new EventDelMyTopic());
						}
					}, 500);
					onBackPressed();//删除成功，从话题详情页面退出
					Tools.showToast("删除成功");
				} else {
					Tools.showToast("删除失败");
				}
			}
		} else if ("userReport".equals(apiName)) {
			if (object instanceof UserReportResponse) {
				UserReportResponse response = (UserReportResponse) object;
				if (response.getState() == 1) {
					Tools.showToast("举报成功");
				} else {
					Tools.showToast("举报失败");
				}
			}
		} else if ("deleteComment".equals(apiName)) {
			if (object instanceof DeleteCommentResponse) {
				DeleteCommentResponse response = (DeleteCommentResponse) object;
				// Removes the row remembered in showDelCommentDialog.
				if (response.getState() == 1) {
					if (mAdapter != null) {
						mAdapter.delTopicChatItem(mDelTopicChatItem);
					}
					Tools.showToast("删除评论成功");
				} else {
					Tools.showToast("删除评论失败");
				}
			}
		}
		// Runs after every API name, including ones not matched above.
		dismissLoadingDialog();
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		// A failure of any API clears isLoading, so a later page finish can start a new comment
		// load.
		if (isLoading) {
			isLoading = false;
		}
		if ("getTopicChat".equals(apiName)) {
			// A failed comment load adds a tappable retry footer, but only when the list has no
			// footer yet, so neither the "no more" footer nor an earlier retry footer is doubled.
			// Tapping it reloads and removes it.
			if (mListView != null && mListView.getFooterViewsCount() == 0) {
				if (mCommentTitleView != null)
					mCommentTitleView.setVisibility(View.VISIBLE);
				final View view = LayoutInflater.from(BaseApplication.getInstance()).inflate(
						R.layout.not_network_hint_layout, null);
				view.findViewById(R.id.item_divider).setVisibility(View.VISIBLE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
						mListView.removeFooterView(view);
					}
				});
				mListView.addFooterView(view);
			}
		} else {
			// Other APIs show the server message as a toast.
			Tools.showToast(strMsg);
		}
		dismissLoadingDialog();
	}

	private void bindHeadView(final Topic topic) {
		if (topic != null) {
			this.mTopic = topic;
			ExtNews extNews = topic.getExtNews();
			// The inner URL is preferred and the outer URL is the fallback. When both are set and
			// differ, the outer one is also loaded in the hidden background WebView; for example,
			// an empty inner URL with a set outer URL loads only the outer one, in the main view.
			if (extNews != null) {
				// 先使用InnerUrl
				String url = extNews.getInnerUrl();
				String url_back = extNews.getUrl();
				if (StringUtils.isEmpty(url)) {
					url = url_back;
				} else {
					if (!StringUtils.isEmpty(url_back)
							&& !url_back.equals(url)) {
						mBgWebView.loadUrl(url_back);
					}
				}
				// MyWebViewClient keeps links inside this view and starts the comment load when
				// the page finishes.
				mWebView.setWebViewClient(new MyWebViewClient());
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setAllowFileAccess(true);
				webSettings.setBuiltInZoomControls(false);
				webSettings.setDatabaseEnabled(true);
				webSettings.setSupportZoom(true);
				if (Build.VERSION.SDK_INT > 6) {
					webSettings.setAppCacheEnabled(false);
					webSettings.setDomStorageEnabled(true);
				}
				webSettings.setJavaScriptEnabled(true);
				// LOAD_NO_CACHE makes the WebView fetch the page from the network each time
				// instead of using its cache.
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				loadUrl(mWebView, url);
			}
			// The praise, report and share buttons get listeners only when a topic was passed in.
			updatePraiseView(topic);// 更新点赞状态布局显示
			// The topic is kept in the view tag and read back on click. A logged-out tap parks it
			// with loginType 1 and opens login, and EventLoginSuccess then toggles the praise.
			mTopicBtnPraiseView.setTag(R.id.topic_obj, topic);
			mTopicBtnPraiseView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Topic topic = (Topic) v.getTag(R.id.topic_obj);
					if (isCheckCurrentUser()) {
						updatePraiseState(topic, mTopicBtnPraiseView);
					} else {
						loginType = 1;
						mTempTopic = topic;
						Intent intent = new Intent(BaseApplication.getInstance(),
								LoginActivity.class);
						startActivity(intent);
					}
				}
			});
			if (mTopicBtnReportView != null) {
				mTopicBtnReportView.setVisibility(View.VISIBLE);
				mTopicBtnReportView.setTag(R.id.topic_obj, topic);
				// Topic reports use reportType 1 with the topic id; comment reports in onClick use
				// 2 with the comment id.
				mTopicBtnReportView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Topic topic = (Topic) v.getTag(R.id.topic_obj);
						if (topic != null) {
							// 跳转举报界面
							Intent intent = new Intent(NearbyNewsDetailActivity.this.mContext,
									ReportActivity.class);
							intent.putExtra("reportId", topic.getId());
							intent.putExtra("reportType", 1);
							User user = topic.getUser();
							if(user != null){
								intent.putExtra("reportName", user.getNickName());
							}
							startActivity(intent);
							UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_REPORT);// 投诉
						}
					}
				});
			}
			// 分享按钮
			mTopicBtnShareView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (topic != null) {
						share(topic);
						UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_SHARE);// 分享
					}
				}
			});
		}
	}

	/**
	 * 显示删除确认框
	 *
	 * @param topicId
	 *            话题id
	 */
	private void showDelDialog(final long topicId) {
		DialogModel notification = new DialogModel();
		notification.setNotifTitle("提示");
		notification.setNotifMessage("确定删除吗？");
		ArrayList<String> listButtonText = new ArrayList<String>();
		listButtonText.add("取消");
		listButtonText.add("确定");
		notification.setListButtonText(listButtonText);
		showNotificationDialog(notification, new NotificationDialog.IOnClikDialogButtonListener() {
			@Override
			public void onCancel(NotificationDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void OnClick(NotificationDialog dialog, DialogModel notification, View v,
					int buttonPosition) {
				// Index 1 is the second entry in listButtonText, the confirm button; index 0 only
				// closes the dialog.
				if (buttonPosition == 1) {
					DeleteTopicRequest request = new DeleteTopicRequest(topicId);
					RequestApiData.getInstance().deleteTopic(request, DeleteTopicResponse.class,
							NearbyNewsDetailActivity.this);
				}
				dialog.dismiss();
			}
		});
	}

	private void showDelCommentDialog(final TopicChatItem topicChatItem) {
		DialogModel notification = new DialogModel();
		notification.setNotifTitle("提示");
		notification.setNotifMessage("确定删除吗？");
		ArrayList<String> listButtonText = new ArrayList<String>();
		listButtonText.add("取消");
		listButtonText.add("确定");
		notification.setListButtonText(listButtonText);
		notification.setNotifType(1);
		showNotificationDialog(notification, new NotificationDialog.IOnClikDialogButtonListener() {
			@Override
			public void onCancel(NotificationDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void OnClick(NotificationDialog dialog, DialogModel notification, View v,
					int buttonPosition) {
				if (buttonPosition == 1) {
					// Stored before the request so that the success branch in onSuccess knows
					// which row to remove.
					mDelTopicChatItem = topicChatItem;
					DeleteCommentRequest request = new DeleteCommentRequest(
							topicChatItem.getId());
					RequestApiData.getInstance().deleteComment(request, DeleteCommentResponse.class,
							NearbyNewsDetailActivity.this);
					UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_DELETE);// 删除评论
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Clears old children first, so rebinding replaces the images instead of adding to them.
	 */
	private void setTopicExpand(LinearLayout topicExpand, Topic topic) {
		if (topicExpand != null) {
			if (topicExpand.getChildCount() > 0)
				topicExpand.removeAllViews();
			ArrayList<Image> listImg = topic.getListImage();
			bindTopicImg(topicExpand, listImg);
		}
	}

	/**
	 * 绑定话题图片
	 * 
	 * @param linearLayout
	 *            容器
	 * @param listImg
	 *            图片列表
	 */
	private void bindTopicImg(LinearLayout linearLayout, final ArrayList<Image> listImg) {
		if (listImg != null) {
			int size = listImg.size();
			// One image gets the large layout. An empty list goes to the grid branch and adds the
			// grid with no image shown.
			if (size == 1) {
				// near_topic_expand_item1布局
				final Image imgUrl = listImg.get(0);
				if (imgUrl != null) {
					View view = View.inflate(mContext, R.layout.near_topic_expand_item1, null);
					final ImageView imageView = (ImageView) view.findViewById(R.id.topic_img_0);
					if (imageView != null) {
						LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
						if (layoutParams != null) {
							// Width is rounded down to a multiple of 10 and height is seven tenths
							// of it; for example, 1053 gives 1050 by 735.
							layoutParams.width = (defaultImgWidth / 10) * 10;
							layoutParams.height = (defaultImgWidth / 10) * 7;
							imageView.setLayoutParams(layoutParams);
						}
						loadImg(imageView, imgUrl.getImageUrl(), defaultImgWidth, defaultImgWidth,
								listImg, 0);
						linearLayout.addView(view);
					}
				}
			} else {
				// near_topic_expand_item2布局

				View view = View.inflate(mContext, R.layout.near_topic_expand_item2, null);
				for (int i = 0; i < size; i++) {
					final int temp = i;
					final Image img = listImg.get(i);
					if (img != null) {
						// Grid views are named topic_img_1 upward. getIdentifier returns 0 for an
						// unknown name, findViewById then yields null and that image is skipped;
						// the fixed ids below are used only if the lookup throws.
						String topicIdName = "topic_img_" + (i + 1);
						int id = 0;
						try {
							id = getResources().getIdentifier(topicIdName, "id", getPackageName());
						} catch (Exception e) {
							// 按名称查找失败时使用固定id
							if (id <= 0) {
								if (i == 0) {
									id = R.id.topic_img_1;
								} else if (i == 1) {
									id = R.id.topic_img_2;
								} else if (i == 2) {
									id = R.id.topic_img_3;
								} else if (i == 3) {
									id = R.id.topic_img_4;
								} else if (i == 4) {
									id = R.id.topic_img_5;
								} else if (i == 5) {
									id = R.id.topic_img_6;
								} else if (i == 6) {
									id = R.id.topic_img_7;
								} else if (i == 7) {
									id = R.id.topic_img_8;
								} else if (i == 8) {
									id = R.id.topic_img_9;
								}
							}
						}
						final ImageView imageView = (ImageView) view.findViewById(id);
						if (imageView != null) {
							int position = i;
							// Three images sit in each row: index 3 reveals the second row and
							// index 6 the third, so five images fill row one and two cells of row
							// two.
							if (position == 3) {
								view.findViewById(R.id.topic_img_line_2_layout).setVisibility(
										View.VISIBLE);
							} else if (position == 6) {
								view.findViewById(R.id.topic_img_line_3_layout).setVisibility(
										View.VISIBLE);
							}
							// Posted so the view has a measured width; the height is set equal to
							// it to make square cells, and the thumbnail URL is requested at that
							// size.
							imageView.post(new Runnable() {
								@Override
								public void run() {
									String imgUrl = img.getThumbnailUrl();
									int width = imageView.getWidth();
									int height = width;
									LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
											.getLayoutParams();
									if (layoutParams != null && width > 0 && height > 0) {
										layoutParams.height = height;
										imageView.setLayoutParams(layoutParams);
									}
									loadImg(imageView, imgUrl, width, height, listImg, temp);
									imageView.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
				linearLayout.addView(view);
			}
			// The container becomes visible only when something was added to it.
			if (linearLayout.getChildCount() > 0) {
				linearLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A placeholder is shown first and the image request replaces it. A click opens
	 * ImagePreviewActivity with the whole list and the index of the image that was clicked.
	 */
	private void loadImg(final ImageView imageView, final String imgUrl, final int width,
			final int height, final ArrayList<Image> listImg, final int position) {
		imageView.setImageResource(R.drawable.default_topic_img);
		if (!StringUtils.isEmpty(imgUrl)) {
			// The URL is kept as the view's tag, next to the image list stored under tag_list_img.
			imageView.setTag(imgUrl);
			BaseApplication.getInstance().getImageLoader()
					.get(imgUrl, VolleyUtil.getImageListener(imageView), width, height);
		}
		imageView.setTag(R.id.tag_list_img, listImg);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				@SuppressWarnings("unchecked")
				ArrayList<Image> listImg = (ArrayList<Image>) v.getTag(R.id.tag_list_img);
				Intent intent = new Intent(BaseApplication.getInstance(),
						ImagePreviewActivity.class);
				intent.putExtra("imagePosition", position);
				intent.putExtra("imageHidth", height);
				intent.putExtra("imageWidth", width);
				intent.putExtra("listImage", listImg);
				startActivity(intent);
			}
		});
	}

	/**
	 * 更新点赞状态布局显示
	 * 
	 * @param topic
	 */
	private void updatePraiseView(Topic topic) {
		// An isCollect of 1 shows the filled praise icon; a negative count is shown as 0. The
		// praise event is also sent on every call, including the first bind.
		if (topic.getIsCollect() == 1) {// 点赞
			mTopicBtnPraiseView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0,
					0, 0);
		} else {
			mTopicBtnPraiseView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0,
					0, 0);
		}
		long collectNum = topic.getCollectNum();
		mTopicBtnPraiseView.setText(String.valueOf(collectNum > 0 ? collectNum : 0));
		UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_PRAISE);// 点赞
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.voice_img) {
			// Voice mode hides the text field, send button and keyboard; text mode brings them
			// back, showing send only if text is already there.
			if (isShowVoice) {
				// 切换成键盘图标，显示语音说话按钮，隐藏文本框
				voiceIView.setImageResource(R.drawable.btn_soft_selector);
				voiceHintBtn.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				sendView.setEnabled(false);
				sendView.setVisibility(View.GONE);
				Tools.hideSystemSoftInputKeyboard(editText);
			} else {
				voiceIView.setImageResource(R.drawable.btn_voice_selector);
				voiceHintBtn.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				String temp = editText.getText().toString();
				if (!StringUtils.isEmpty(temp)) {
					sendView.setEnabled(true);
					sendView.setVisibility(View.VISIBLE);
				} else {
					sendView.setEnabled(false);
					sendView.setVisibility(View.GONE);
				}
				Tools.showSystemSoftInputKeyboard(editText);
			}
			// Flipped after either branch so the next tap goes the other way.
			isShowVoice = !isShowVoice;
		} else if (id == R.id.edit_text) {
			voiceIView.setImageResource(R.drawable.btn_voice_selector);
			voiceHintBtn.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			isShowVoice = true;
			Tools.showSystemSoftInputKeyboard(editText);
		} else if (id == R.id.send_btn) {
			// 发送评论
			voiceIView.setImageResource(R.drawable.btn_voice_selector);
			voiceHintBtn.setVisibility(View.GONE);
			if (editText != null)
				editText.setVisibility(View.VISIBLE);
			sendView.setVisibility(View.GONE);
			if (editText == null) {
				if (LogUtils.DEBUG) {
					LogUtils.e("发送输入框mInputEdittext为空了！！！");
				}
				return;
			}
			String content = editText.getText().toString();
			if (StringUtils.isEmpty(content)) {
				Tools.showToast("请输入消息内容");
				return;
			}

			// Nothing is sent without a topic, or for a second tap within 2000 ms; the typed text
			// stays in the field.
			if (mTopic == null
					|| Tools.isFastDoubleClick(2000L)) {
				return;
			}
			// Type 1 is used for text here, 2 for voice recordings and 3 for images in the other
			// calls in this file.
			CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(
					mTopic.getId(), 1, content, 0, "","");

			// A logged-out user gets the request parked with loginType 2; it is sent from the
			// EventLoginSuccess handler.
			if (isCheckCurrentUser()) {
				sendMsg(request);
				UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_SEND_TEXT);// 发送文字
			} else {
				loginType = 2;
				mTempRequest = request;
				Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
				startActivity(intent);
			}
			isShowVoice = true;
			// After the first send from a topic-comment launch, the forced-visible mode is
			// replaced by hidden so the keyboard stops popping up on its own.
			if (isAutoSoftInput) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				editText.requestFocus();
				isAutoSoftInput = false;
			}
			Tools.hideSystemSoftInputKeyboard(editText);
		} else if (id == R.id.topic_comment_del) {
			Object object = v.getTag(R.id.tag_obj);
			if (object instanceof TopicChatItem) {
				final TopicChatItem topicChatItem = (TopicChatItem) object;
				showDelCommentDialog(topicChatItem);
			}
		} else if (id == R.id.topic_comment_reply) {
			Object object = v.getTag(R.id.tag_obj);
			if (object instanceof TopicChatItem) {
				final TopicChatItem topicChatItem = (TopicChatItem) object;
				User user = topicChatItem.getUser();
				if (user != null) {
					// Only the hint shows the target; sendMsg adds the prefix to the text, so
					// replying to "Li" with "hi" sends "@Li hi".
					toName = "@" + user.getName() + " ";
					editText.setHint(toName);
					voiceIView.setImageResource(R.drawable.btn_voice_selector);
					voiceHintBtn.setVisibility(View.GONE);
					editText.setVisibility(View.VISIBLE);
					String temp = editText.getText().toString();
					if (!StringUtils.isEmpty(temp)) {
						sendView.setEnabled(true);
					} else {
						sendView.setEnabled(false);
					}
					Tools.showSystemSoftInputKeyboard(editText);
					isShowVoice = true;
				}
			}
		} else if (id == R.id.topic_comment_text) {
			Object object = v.getTag(R.id.tag_obj);
			if (object instanceof TopicChatItem) {
				final TopicChatItem topicChatItem = (TopicChatItem) object;
				TopicChatDetailItem topicChatDetailItem = topicChatItem.getTopicChatDetailItem();
				// A comment can be reported only when it has a detail item; it uses reportType 2.
				if (topicChatDetailItem != null) {
					// 跳转举报界面
					Intent intent = new Intent(mContext, ReportActivity.class);
					intent.putExtra("reportId", topicChatItem.getId());
					intent.putExtra("reportType", 2);
					User user = topicChatItem.getUser();
					if(user != null){
						intent.putExtra("reportName", user.getName());
					}
					startActivity(intent);
				}
			}
		} else if (id == R.id.add_img && mTopic != null) {
			// 单一的添加图片窗口
			showInsertPictureDialog(1, new InsertPictureDialog.InsertionPictureOnFinishListener() {
				@Override
				public void onAddImageFinish(String path, Bitmap bitmap) {
					CommentTopicChatItemRequest imageRequest = new CommentTopicChatItemRequest(
							mTopic.getId(), 3, "", 0, "",path);
					sendMsg(imageRequest);
					UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_SEND_IMAGE);// 发送图片
				}

				@Override
				public void onAddImageFinish(ArrayList<String> listPath) {
					if (listPath != null && listPath.size() > 0) {
						String path = listPath.get(0);
						CommentTopicChatItemRequest imageRequest = new CommentTopicChatItemRequest(
								mTopic.getId(), 3, "", 0, "",path);
						sendMsg(imageRequest);
						UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_SEND_IMAGE);// 发送图片
					}
				}
			});
		}
	}

	private void sendMsg(CommentTopicChatItemRequest request) {
		// The prefix also applies to a request replayed after login and to voice and image
		// requests, whose empty text then becomes just "@name ".
		if (!StringUtils.isEmpty(toName) && request != null) {
			request.setDesc(toName + request.getDesc());
		}
		RequestApiData.getInstance().commentTopicChatItem(request,
				CommentTopicChatItemResponse.class, NearbyNewsDetailActivity.this);
	}

	/**
	 * Reused so that repeated recording-status messages replace the text of one toast instead of
	 * stacking new ones.
	 */
	private Toast toastRemaining;

	private void noticeAudioMsg(String msg) {
		if (toastRemaining == null) {
			toastRemaining = Toast.makeText(mContext, msg, 0);
			toastRemaining.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toastRemaining.setText(msg);
		}
		toastRemaining.show();
	}

	/**
	 * Recording status text from the voice dialog is shown as a centered toast.
	 */
	public void onEventMainThread(EventRecordStatus event) {
		if (event != null) {
			noticeAudioMsg(event.msg);
		}
	}

	public void onEventMainThread(EventRecordComplete event) {
		if (event != null) {
			// When the event is marked auto, the recording dialog is closed here before the voice
			// comment is built.
			if (event.auto) {
				voiceDialog.dismiss();
			}
			// 语音录制完成
			if (mTopic != null) {
				// Voice comments carry the recorded length and file path; when logged out they are
				// parked for login like text comments.
				CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(
						mTopic.getId(), 2, "", event.timeLength, event.filePath, "");
				if (isCheckCurrentUser()) {
					sendMsg(request);
					UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_SEND_VOICE);// 发送语音
				} else {
					loginType = 2;
					mTempRequest = request;
					Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
					startActivity(intent);
				}
				isShowVoice = true;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebViews are destroyed with the activity. The unregister is wrapped in a try so an
		// exception there does not escape onDestroy.
		mWebView.destroy();
		mBgWebView.destroy();
		Tools.hideSystemSoftInputKeyboard(editText);
		try {
			EventBusHelper.getDefault().unregister(this);
		} catch (Exception e) {
		}
	}

	/**
	 * 登陆成功后回调
	 * 
	 * @param event
	 */
	public void onEventMainThread(EventLoginSuccess event) {
		if (event != null) {
			// Branches on the action recorded before login was opened.
			if (loginType == 1) {// 点赞
				if (mTempTopic != null && mTopicBtnPraiseView != null) {
					updatePraiseState(mTempTopic, mTopicBtnPraiseView);
				}
			} else if (loginType == 2) {// 评论，图片，语音
				if (mTempRequest != null) {
					sendMsg(mTempRequest);
				}
			} else if (loginType == 3) {// 进入主页
				if (mTopic != null) {
					startMessageContent(mTopic.getUser());
				}
			} else { // 进入点击的用户主页
				if (mAdapter != null && mAdapter.getOnClickUser() != null) {
					startMessageContent(mAdapter.getOnClickUser());
					mAdapter.setOnClickUser(null);
				}
			}
		}
	}

	/**
	 * 更新点赞状态
	 * 
	 * @param topic
	 */
	private void updatePraiseState(Topic topic, TextView textView) {
		// Toggles locally before the request: a collected topic with 5 praises becomes uncollected
		// with 4 and flag 2; an uncollected one goes from 5 to 6 with flag 1. The count never
		// drops below 0.
		if (topic != null && textView != null) {
			long num = topic.getCollectNum();
			int flag = 1;
			if (topic.getIsCollect() == 1) {
				topic.setIsCollect(0);
				topic.setCollectNum(num > 0 ? num - 1 : 0);
				flag = 2;
			} else {
				topic.setIsCollect(1);
				topic.setCollectNum(num + 1);
			}
			updatePraiseView(topic);
			// 发送请求
			long topicId = topic.getId();
			CollectTopicRequest collectTopicRequest = new CollectTopicRequest(topicId, flag);
			RequestApiData.getInstance().collectTopic(collectTopicRequest,
					CollectTopicResponse.class, NearbyNewsDetailActivity.this);
		}
	}

	/**
	 * 跳转到主页
	 */
	public void startMessageContent(User poster) {
		BaseApplication application = BaseApplication.getInstance();
		Intent intent = new Intent(application, UserInfoActivity.class);
		intent.putExtra("user", poster);
		startActivity(intent);
	}

	/**
	 * 在指定WebView中加载url
	 * 
	 * @param url
	 */
	private void loadUrl(WebView webview, final String url) {
		if (webview != null) {
			// An empty header map, so the page loads with no extra headers.
			Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
			webview.loadUrl(url, additionalHttpHeaders);
		}
	}

	/**
	 * 在当前WebView内打开链接，页面加载完成后加载评论数据
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link is loaded in the same WebView; returning true tells the WebView the app
			// has handled the navigation.
			loadUrl(view, url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each page start shows a dialog; it is closed in onPageFinished, in onReceivedError,
			// or, when a comment load starts, by that request's onSuccess or onFailure.
			showLoadingDialog("正在打开页面");
			if (LogUtils.DEBUG)
				LogUtils.e("onPageStarted" + "打开页面提示框" + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The action buttons and separators appear only after the article page has finished
			// loading.
			if (mActionLayout != null) {
				mActionLayout.setVisibility(View.VISIBLE);// 显示操作布局
			}
			if (mLine != null) {
				mLine.setVisibility(View.VISIBLE);
			}
			if (mLine2 != null) {
				mLine2.setVisibility(View.VISIBLE);
			}

			// Comments of a news topic are requested from here, after the article page has finished
			// loading. When a load is already running, only the page dialog is closed.
			if(!isLoading){
				loadData();
			}else{
				dismissLoadingDialog();
			}
			if (LogUtils.DEBUG)
				LogUtils.e("onPageFinished" + "取消提示框" + url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load error closes the page dialog.
			dismissLoadingDialog();
		}
	}
}
