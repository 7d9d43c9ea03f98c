/*
 * Shows and sends the chat with one user, whose User comes from the host activity's "user" intent
 * extra. The first page of stored messages is read from YouYuanDb, and the server is then polled
 * for newer ones on a Handler timer. Server replies and local pages both pass through onSuccess
 * under the name "getMsgList": a GetMsgListResponse is saved to the database and the first page is
 * reread, while a plain List goes straight into the adapter and restarts the poll. Sending adds a
 * pending message to the adapter and database at once and pauses polling; the sendMsg reply then
 * marks the message sent or failed. Pull-to-refresh pages in older stored messages, and onDestroy
 * stops polling and updates the message box.
 */
package com.app.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.db.YouYuanDb;
import com.app.listener.RefreshMsgBoxEvent;
import com.app.model.Image;
import com.app.model.Message;
import com.app.model.User;
import com.app.model.request.GetMsgListRequest;
import com.app.model.request.SendMsgRequest;
import com.app.model.response.GetMsgListResponse;
import com.app.model.response.SendMsgResponse;
import com.app.ui.activity.MessageContentActivity;
import com.app.ui.adapter.MessageChatAdapter;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.LoadingDialog;
import com.app.widget.pullrefresh.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MessageContenFragment extends Fragment implements PullRefreshListView.IXListViewListener, ResponeCallBack {
	private PullRefreshListView mListView;
	/**
	 * Stays 0 when the intent carries no user, and every database query and request then uses 0.
	 */
	private long mUid;
	private User mUserBase;
	private MessageChatAdapter mAdapter;
	/**
	 * Cursor passed in every GetMsgListRequest and SendMsgRequest; it starts at "0" and is
	 * replaced by the database's last id, or by a reply's getLastTime, only when that value is
	 * non-empty.
	 */
	private String lastMsgId = "0";
	private MessageContentActivity mActivity;
	private boolean isAutoUpdateNewMessage = false; // 是否正在自动更新消息
	private boolean isOnDestroy = false;
	private boolean isFirstLoad = true; //是否正在第一次加载
	private Handler mUpdateMessageHandler = null;
	private final long UPDATE_MESSAGE_INTERVAL_TIME = 1;
	private long intervalTime = 30; // 定时获取新消息的间隔时间
	/**
	 * Total stored messages for this user. Pull-to-refresh stays enabled only while loadDbMsgCount
	 * is below it; for example, 75 stored and 30 shown leaves it on.
	 */
	private int dbAllMsgCount = 0;
	private int loadDbMsgCount = 0;
	private boolean isOnReceiverMsg = false;
	
    /**
     * One-based page number of the oldest stored page shown; reset to 1 when the first page is
     * reread and advanced by onRefresh.
     */
    private int lastIndex = 1;
	private int pageNum = 30;
	/**
	 * Set just before the first page is reread, so the List branch of onSuccess replaces the
	 * adapter's rows instead of adding to them.
	 */
	private boolean isClear = false;
	
	private Message tempMessage = null;
	
	private View rootView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MessageContentActivity, or this cast throws ClassCastException.
		mActivity = (MessageContentActivity) getActivity();
		intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
		mUserBase = (User) mActivity.getIntent().getSerializableExtra("user");
		if (mUserBase != null)
			mUid = mUserBase.getId();
		
		final YouYuanDb db = YouYuanDb.getInstance();
		// The count arrives through a callback; until it does, dbAllMsgCount is 0 and
		// pull-to-refresh stays off.
		db.getAllMsgCount(mUid, new YouYuanDb.IGetDBCallBack<Integer>() {
			@Override
			public void callBack(Integer result) {
				dbAllMsgCount = result;
			}
		});
		
		isOnDestroy = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept across view recreation, so it must be detached from its previous parent
		// before being returned; Android rejects a child that already has a parent.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.message_content_list_layout, container, false);
		}
			
			ViewGroup parent = (ViewGroup)rootView.getParent(); 
	        if (parent != null) 
	        {
	            parent.removeView(rootView);
	        }
			initView();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final YouYuanDb db = YouYuanDb.getInstance();
		// 1. 从本地数据库获取短消息
		db.getUserMsgList(mUid, lastIndex, pageNum, new YouYuanDb.IGetDBCallBack<List<Message>>() {
			@Override
			public void callBack(final List<Message> list) {
				if (list != null && list.size() > 0) {
					// 查询本地最后短信编号
					db.getLastMsgId(mUid, new YouYuanDb.IGetDBCallBack<String>() {
						@Override
						public void callBack(String result) {
							if (!StringUtils.isEmpty(result)) {
								lastMsgId = result;
							}
							loadDbMsgCount += list.size();
							// A true isFirstLoad makes the List branch set intervalTime to 1, so
							// the server is asked for new messages one second after the stored
							// ones appear.
							isFirstLoad = true;
							onSuccess("getMsgList", list);
						}
					});
				} else {
					// With nothing stored, the server is asked at once; the next poll then uses
					// the preference interval.
					isFirstLoad = false;
					getNewMessage();
				}
			}
		});
	}
	
	
	private void initView() {
		mListView = (PullRefreshListView) rootView.findViewById(R.id.list_view);
		mListView.setPullRefreshHintText("查看更多消息");
		// Pull-to-refresh stays off until onSuccess compares the loaded count with the stored
		// total.
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		if (mAdapter == null)
			mAdapter = new MessageChatAdapter(mActivity, mUserBase);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onDestroy() {
		isOnDestroy = true;
		closeUpdateTimer();
		final YouYuanDb db =  YouYuanDb.getInstance();
		db.clearLoaclMessage();
		if(mAdapter != null){
			int size = mAdapter.getCount();
			if(size > 0){
				Message message = mAdapter.getItem(size - 1);
				// Only a last message marked SEND_SUCCESS (sent, or only stored locally) is
				// written to the message box here.
				if(message.getSendType() == Message.SEND_SUCCESS){
					db.updateMsgBox(mUid, message);
				}
				// The event is posted whenever the list has rows, even when the message box was
				// not updated.
				EventBusHelper.getDefault().post(new RefreshMsgBoxEvent());
			}
			mAdapter.clearData();
		}
		super.onDestroy();
		// Cancels this fragment's outstanding requests so their callbacks do not arrive after
		// teardown.
		RequestApiData.getInstance().cancelAllTask(this);
		if(mUid !=0 && isOnReceiverMsg){
			db.setRead(mUid);
		}
	}
	
	
	public void sendMessage(final String content, int sendMsgType){
		// Defaults to sending to the server as well as storing locally.
		sendMessage(content, sendMsgType, true);
	}
	
	public void sendMessage(final String content, int sendMsgType, boolean isSendServer){
		// Empty content shows nothing, sends nothing and leaves polling untouched.
		if(StringUtils.isEmpty(content)){
			return;
		}
		// Without an adapter and list view, nothing is shown or saved, but the request below is
		// still sent.
		if (mAdapter != null && mListView != null) {
	        // 为把消息显示到聊天记录中
	        tempMessage = new Message();
	        // The id joins the uid and the current milliseconds as text; for example, uid 42 at
	        // 1000 ms gives "421000".
	        tempMessage.setId(mUid + "" + System.currentTimeMillis());
	        tempMessage.setDate(System.currentTimeMillis() + "");
	
	        tempMessage.setContent(content);
	        tempMessage.setType(1);
	        tempMessage.setUid(mUid);
	        tempMessage.setFolder(2);
	        // A message going to the server is loading; one that is only stored locally is done.
	        tempMessage.setSendType(isSendServer ? Message.SEND_LAODING : Message.SEND_SUCCESS);
	        tempMessage.setLocationText(true);
	        mAdapter.sendMsg(tempMessage);
	        
	        YouYuanDb db = YouYuanDb.getInstance();
			// The user object is passed to saveMessage only for SEND_MSG_TYPE_DIRECTLY; every
			// other send type passes null.
			db.saveMessage(tempMessage, sendMsgType == MessageContentActivity.SEND_MSG_TYPE_DIRECTLY ? mUserBase : null);
			
			// 滚动到最后一行
			mListView.setSelection(mListView.getCount() - 1);

			if (mActivity != null) {
				mActivity.clearEditText();
			}
		}
		
		
		// Polling stops while a send is in flight. The sendMsg response restarts it with a 1
		// second delay; a message kept only here restarts it at once.
		closeUpdateTimer();
		if(isSendServer){
			// Type 1 carries the text content; the voice fields and image URL stay empty.
			SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 1, content, 0L, "", "");
			sendMsgToServer(request);
		} else {
			startUpdateTimer();
		}
	}
	
	/**
	 * Unlike text, a voice message is always sent to the server and starts in the loading state.
	 */
	public void sendVoiceMessage(final String voiceData, long voiceDataLen, int sendMsgType){
		if(StringUtils.isEmpty(voiceData)){
			return;
		}
		if (mAdapter != null && mListView != null) {
	        // 为把消息显示到聊天记录中
	        tempMessage = new Message();
	        tempMessage.setId(mUid + "" + System.currentTimeMillis());
	        tempMessage.setDate(System.currentTimeMillis() + "");

	        tempMessage.setType(2);
	        tempMessage.setUid(mUid);
	        tempMessage.setSendType(Message.SEND_LAODING);
	        tempMessage.setLocationText(true);
	        tempMessage.setFolder(2);
	        tempMessage.setVoiceDataLen(voiceDataLen);
	        tempMessage.setAudioUnread(false);
	        tempMessage.setVoiceData(voiceData);
	        
	        mAdapter.sendMsg(tempMessage);
	        YouYuanDb db = YouYuanDb.getInstance();
			db.saveMessage(tempMessage, sendMsgType == MessageContentActivity.SEND_MSG_TYPE_DIRECTLY ? mUserBase : null);
			
			// 滚动到最后一行
			mListView.setSelection(mListView.getCount() - 1);

			if (mActivity != null) {
				mActivity.clearEditText();
			}
		}
		
		closeUpdateTimer();
		// Type 2 carries the voice data and its length, with the content and image URL empty.
		SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 2, "", voiceDataLen, voiceData, "");
		sendMsgToServer(request);
	}
	
	/**
	 * The URL is shown locally as the image's thumbnail and sent as the request's last field, with
	 * type 3.
	 */
	public void sendImageMessage(final String imageUrl, int sendMsgType){
		if(StringUtils.isEmpty(imageUrl)){
			return;
		}
		if (mAdapter != null && mListView != null) {
	        tempMessage = new Message();
	        tempMessage.setId(mUid + "" + System.currentTimeMillis());
	        tempMessage.setDate(System.currentTimeMillis() + "");

	        tempMessage.setType(3);
	        tempMessage.setUid(mUid);
	        tempMessage.setSendType(Message.SEND_LAODING);
	        tempMessage.setLocationText(true);
	        tempMessage.setFolder(2);
	        
	        Image image = new Image();
	        image.setThumbnailUrl(imageUrl);
	        
	        tempMessage.setImage(image);
	        mAdapter.sendMsg(tempMessage);
	        
	        YouYuanDb db = YouYuanDb.getInstance();
			db.saveMessage(tempMessage, sendMsgType == MessageContentActivity.SEND_MSG_TYPE_DIRECTLY ? mUserBase : null);
			
			// 滚动到最后一行
			mListView.setSelection(mListView.getCount() - 1);

			if (mActivity != null) {
				mActivity.clearEditText();
			}
		}
		
		closeUpdateTimer();
		SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 3, "", 0L, "", imageUrl);
		sendMsgToServer(request);
	}
	
	/**
	 * Sends text without adding a row to the list or database, so only the reply updates the
	 * adapter's send state.
	 */
	public void sendMsgToServer(String content){
		SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 1, content, 0L, "", "");
		sendMsgToServer(request);
	}
	
	public void sendMsgToServer(String voiceData, long voiceDataLen){
		SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 2, "", voiceDataLen, voiceData, "");
		sendMsgToServer(request);
	}
	
	public void sendImageMsgToServer(String imageUrl){
		SendMsgRequest request = new SendMsgRequest(lastMsgId, mUid, 3, "", 0L, "", imageUrl);
		sendMsgToServer(request);
	}
	
	public void sendMsgToServer(SendMsgRequest request){
		// Every send path ends here; the reply comes back to onSuccess or onFailure under the name
		// "sendMsg".
		RequestApiData.getInstance().sendMsg(request, SendMsgResponse.class, this);
	}
	
	private void getNewMessage(){
		// Asks the server for messages after lastMsgId; the reply is handled in onSuccess.
		GetMsgListRequest request = new GetMsgListRequest(mUid, lastMsgId);
		RequestApiData.getInstance().getMsgList(request, GetMsgListResponse.class, this);
	}
	

	@Override
	public void onResponeStart(final String apiName) {
		// Pressing back on the loading dialog removes a pending getMsgList task; other requests
		// keep running.
		LoadingDialog loadingDialog = mActivity.getLoadingDialog();
		if(loadingDialog != null){
			loadingDialog.setOnBackCancelListener(new LoadingDialog.IOnBackCancelListener() {
				@Override
				public void onBackCancel(DialogInterface dialog) {
					if ("getMsgList".equals(apiName)) {
						RequestApiData.getInstance().removeAsyncTask(MessageContenFragment.this, apiName);
					}
				}
			});
		}
	}

	@Override
	public void onLoading(String apiName, long count, long current) {
	}

	@Override
	public void onSuccess(String apiName, Object object) {
		if(LogUtils.DEBUG){
			LogUtils.d("apiName=" + apiName + ", object " + object);
		}
		if ("getMsgList".equals(apiName)) {
			if (object instanceof GetMsgListResponse) {
				GetMsgListResponse response = (GetMsgListResponse) object;
				// This local value shadows the field, hence the qualified assignment below.
				final String lastMsgId = response.getLastTime();
				if (!StringUtils.isEmpty(lastMsgId)) {
					MessageContenFragment.this.lastMsgId = lastMsgId;
				}
				ArrayList<Message> tempList = response.getListMsg();
				final YouYuanDb db = YouYuanDb.getInstance(mActivity);

				final ArrayList<Message> list = tempList;
				
				// 保存后从本地数据库重新读取第一页
				db.saveMsg(mUserBase, lastMsgId, list, new YouYuanDb.ISaveOkListener() {

					@Override
					public void onSaveOk() {
						// A reply with no new messages restores the preference interval instead of
						// rereading.
						if (list != null && list.size() > 0) {
							lastIndex = 1;
							db.getUserMsgList(mUid, lastIndex, pageNum, new YouYuanDb.IGetDBCallBack<List<Message>>() {
								@Override
								public void callBack(List<Message> list) {
									if (list != null && list.size() > 0) {
										loadDbMsgCount = list.size();
										isClear = true;
										onSuccess("getMsgList", list);
									}else{
										intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
										
										LogUtils.v("getUserMsgList intervalTime 1");
									}	
								}
							});
						}else{
							intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
							LogUtils.v("getUserMsgList intervalTime 2");
						}
					}
				});
				
				// Compares the counts as they stand now; a reread in onSaveOk may change
				// loadDbMsgCount afterwards.
				if(mListView != null){
					if(loadDbMsgCount < dbAllMsgCount){
						mListView.setPullRefreshEnable(true);
					}else{
						mListView.setPullRefreshEnable(false);
					}
				}
			} else if (object instanceof List<?>) {
				if(LogUtils.DEBUG){
					LogUtils.v("object instanceof List<?>");
				}
				@SuppressWarnings("unchecked")
				List<Message> list = (List<Message>) object;
				
				if (mAdapter != null) {
					// a message whose send failed is kept only here: it stays listed, after the page, to be sent again
					List<Message> failed = new ArrayList<Message>();
					// On a reread, failed messages are collected before the rows are cleared and
					// appended again after the page.
					if(isClear){
						for (int i = 0; i < mAdapter.getCount(); i++) {
							if (mAdapter.getItem(i).getSendType() == Message.SEND_FAILURE) failed.add(mAdapter.getItem(i));
						}
						mAdapter.clearData();
						isClear = false;
					}
					mAdapter.setData(list);
					for (Message message : failed) {
						mAdapter.sendMsg(message);
					}
					mAdapter.notifyDataSetChanged();
					// 滚动到最后一行
					mListView.post(new Runnable() {
						@Override
						public void run() {
							int count = mAdapter.getCount();
							mListView.setSelection(count-1);
						}
					});
				}
				if(mListView != null){
					if(loadDbMsgCount < dbAllMsgCount){
						mListView.setPullRefreshEnable(true);
					}else{
						mListView.setPullRefreshEnable(false);
					}
				}
				
				// The first local load polls after one second; later loads use the preference
				// interval.
				if (isFirstLoad) {
					intervalTime = 1;
					isFirstLoad = false;
				}else{
					intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
				}
			}else{
				intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
			}
			
			// Every getMsgList outcome restarts polling, which keeps the loop alive.
			startUpdateTimer();
		} else if ("sendMsg".equals(apiName)) {
			if (object instanceof SendMsgResponse) {
				SendMsgResponse succeed = (SendMsgResponse) object;
				int isSucceed = succeed.getIsSucceed();
				String msg = succeed.getMsg();
				// An isSucceed of 0 means the server rejected the send. The server's message is
				// shown and the adapter gets SEND_FAILURE, while SEND_SUCCESS marks an accepted send.
				if(isSucceed == 0){
					Tools.showToast(msg);
					mAdapter.setSendMsgType(Message.SEND_FAILURE);
				}else{
					if (mAdapter != null) {
						mAdapter.setSendMsgType(Message.SEND_SUCCESS);
					}
					
					// A successful send may also carry new messages, which take the same
					// save-and-reread path as a poll.
					final String lastMsgId = succeed.getLastTime();
					if (!StringUtils.isEmpty(lastMsgId)) {
						MessageContenFragment.this.lastMsgId = lastMsgId;
					}
					ArrayList<Message> tempList = succeed.getListMsg();
					final YouYuanDb db = YouYuanDb.getInstance(mActivity);
					final ArrayList<Message> list = tempList;
					
					db.saveMsg(mUserBase, lastMsgId, list, new YouYuanDb.ISaveOkListener() {
						
						@Override
						public void onSaveOk() {
							if (list != null && list.size() > 0) {
								lastIndex = 1;
								db.getUserMsgList(mUid, lastIndex, pageNum, new YouYuanDb.IGetDBCallBack<List<Message>>() {
									@Override
									public void callBack(List<Message> list) {
										if (list != null && list.size() > 0) {
											loadDbMsgCount = list.size();
											isClear = true;
											onSuccess("getMsgList", list);
										}
									}
								});
							}
						}
					});
				}
			}else{
				mAdapter.setSendMsgType(Message.SEND_FAILURE);
			}
			// After any sendMsg reply the next poll follows in one second.
			intervalTime = 1;
			startUpdateTimer();
		}
		mActivity.dismissLoadingDialog();
		// A getMsgList task is not removed here; only other task names are.
		if(!"getMsgList".equals(apiName))
			RequestApiData.getInstance().removeAsyncTask(this, apiName);
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		// Tested before the toast, so the generic fetch error is shown only when the server gave
		// no message.
		boolean isMsgEmpty = StringUtils.isEmpty(strMsg);
		Tools.showToast(strMsg);
		if ("sendMsg".equals(apiName)) {
			if (mAdapter != null) {
				mAdapter.setSendMsgType(Message.SEND_FAILURE);
			}
			
		} else if ("getMsgList".equals(apiName) && !isAutoUpdateNewMessage && isMsgEmpty) {
			Tools.showToast("获取消息列表失败！"+ (LogUtils.DEBUG ? "：" + strMsg : ""));
		}
		intervalTime = BasePreferences.getInstance().getMsgListLoopTime();
		// a failed poll or send is tried again at the usual interval
		startUpdateTimer();
		mActivity.dismissLoadingDialog();
		RequestApiData.getInstance().removeAsyncTask(this, apiName);
	}

	@Override
	public void onRefresh() {
		final YouYuanDb db = YouYuanDb.getInstance(mActivity);
		
        // The page index advances before the query; for example, the first pull asks for page 2
        // with pageNum 30.
        lastIndex ++;
		
		db.getUserMsgList(mUid, lastIndex, pageNum, new YouYuanDb.IGetDBCallBack<List<Message>>() {
			@Override
			public void callBack(List<Message> result) {
				if (result != null && result.size() > 0) {
					loadDbMsgCount += result.size();
					// Turns pull-to-refresh off once every stored message has been loaded.
					if(mListView != null && loadDbMsgCount >= dbAllMsgCount){
						mListView.setPullRefreshEnable(false);
					}
					mAdapter.loadMore(result);
					mAdapter.notifyDataSetChanged();
				}
				// Called whether or not a page came back, so the refresh indicator always ends.
				mListView.stopRefresh();
			}
		});
	}

	@Override
	public void onLoadMore() {
	}
	
	
	// 自动获取消息
	private Runnable mUpdateMessageRun = new Runnable() {
		@Override
		public void run() {
			getNewMessage();
		}
	};
	
	
	/**
	 * intervalTime is in seconds: 30 becomes a 30000 ms delay. Each call replaces the pending run,
	 * so one polling loop runs; it continues because each getMsgList response calls this again.
	 */
	private void startUpdateTimer() {
		if (LogUtils.DEBUG) {
			// Element 1 of the stack trace is the caller of startUpdateTimer, which the debug log
			// records.
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			String flag = String.format("%s->%s->%s:", 
					stackTrace[1].getFileName(), stackTrace[1].getMethodName(), stackTrace[1].getLineNumber());
			String output = String.format("[%s] %s", flag, "startUpdateTimer 是否关闭与当前用户的聊天界面：" + isOnDestroy);
			LogUtils.v(output);
		}
		// Once onDestroy has set the flag, nothing more is scheduled.
		if (!isOnDestroy) {
			if (mUpdateMessageHandler == null)
				mUpdateMessageHandler = new Handler();

			isAutoUpdateNewMessage = true;
			if (LogUtils.DEBUG)
				LogUtils.e("开启自动更新功能 = " + intervalTime);

			mUpdateMessageHandler.removeCallbacks(mUpdateMessageRun);
			// For example, an intervalTime of 1 gives a 1000 ms delay.
			mUpdateMessageHandler.postDelayed(mUpdateMessageRun, intervalTime * 1000);
		}
	}

	// 关闭自动获取新消息
	private void closeUpdateTimer() {
		if (mUpdateMessageHandler != null) {
			// This flag tells onFailure that a fetch is not an automatic poll.
			isAutoUpdateNewMessage = false;
			if (LogUtils.DEBUG)
				LogUtils.e("关闭自动获取新消息");
			mUpdateMessageHandler.removeCallbacks(mUpdateMessageRun);
			// The handler is dropped, so the next startUpdateTimer creates a new one.
			mUpdateMessageHandler = null;
		}
	}
	
}
