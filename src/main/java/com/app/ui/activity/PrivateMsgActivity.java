/*
 * Shows the private-message inbox as a paged, pull-to-refresh list backed by the local YouYuanDb
 * store. On start the database reports whether the inbox was initialised: if not, the box list is
 * fetched from the server, saved locally, and then read back page by page; otherwise local pages
 * are read directly. Every list display goes through getMsgBoxs, which reads the total count and
 * then one page and hands that page to onSuccess under the name "getMsgBoxList", so server
 * responses and local pages share one callback and are told apart by object type. Pull-to-refresh
 * refetches from the server, load-more reads the next local page, and a long press deletes a box
 * on the server and then locally. After each list load, and after each RefreshMsgBoxEvent, the
 * unread count is posted as an UpdateMsgCountEvent.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.db.YouYuanDb;
import com.app.listener.RefreshMsgBoxEvent;
import com.app.listener.UpdateMsgCountEvent;
import com.app.model.DialogModel;
import com.app.model.Image;
import com.app.model.Message;
import com.app.model.MsgBox;
import com.app.model.User;
import com.app.model.request.DeleteMsgBoxRequest;
import com.app.model.request.GetMsgBoxListRequest;
import com.app.model.response.DeleteMsgBoxResponse;
import com.app.model.response.GetMsgBoxListResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.NotificationDialog;
import com.app.widget.TextViewEllipseEndFixed;
import com.app.widget.pullrefresh.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own list listener and network callback, so pageNum, isRefresh, delMsgBox and
 * totalCount are shared between user actions, database callbacks and server responses.
 */
public class PrivateMsgActivity extends BaseActivity implements PullRefreshListView.IXListViewListener, ResponeCallBack {
    
    private static final int pageSize = 20;
    private PrivateMsgAdapter mAdapter;
    private PullRefreshListView mListView;
    
    /**
     * One-based page index used both for server requests and for local database pages; every full
     * reload sets it back to 1 so onSuccess clears the adapter before adding rows.
     */
    private int pageNum = 1;
    /**
     * Set only by pull-to-refresh so that onResponeStart skips the loading dialog for that one
     * request; onResponeStart clears it again.
     */
    private boolean isRefresh = false;
    
    /**
     * Row picked by a long press, kept across the confirm dialog and the server delete; cleared on
     * cancel, on the other button, or once the local delete has finished.
     */
    private MsgBox delMsgBox = null;
    
    /**
     * Row count in the local store, taken from getMsgBoxTotalCount and compared with the adapter's
     * row count to decide whether load-more stays enabled.
     */
    private int totalCount = 0;
    
    /**
     * Rows per local database page passed to getAllMsgBoxList.
     */
    private int localPageSize = 20;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_msg_list_view_layout);
        
        // Must pair with the unregister in onDestroy; without it onEventMainThread never receives
        // RefreshMsgBoxEvent.
        EventBusHelper.getDefault().register(this);
        
        UmengEvent.onEvent(UmengEvent.CHATLIST_VIEW);
        
        initActionBar();
        init();
    }
    
    @Override
    protected void onDestroy() {
        EventBusHelper.getDefault().unregister(this);
        super.onDestroy();
    }
    
    private void initActionBar() {
        ActionBarFragment fragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(
                R.id.private_msg_action_bar_fragment);
        fragment.setTitleName("私信");
        fragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            
            @Override
            public void onClick(View v) {
                PrivateMsgActivity.this.finish();
            }
        });
    }
    
    private void init() {
        
        mListView = (PullRefreshListView) findViewById(R.id.my_list_view);
        mListView.setFooterDividersEnabled(false);
        mListView.setHeaderDividersEnabled(false);
        mListView.setPullRefreshEnable(true);
        // Load-more starts disabled and is enabled only in onSuccess, once a page shows that more
        // rows exist locally than the adapter holds.
        mListView.setPullLoadEnable(false);
        mListView.setPullLoadFooterView(false);
        
        mListView.setXListViewListener(this);
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
        
        mAdapter = new PrivateMsgAdapter();
        mListView.setAdapter(mAdapter);
        
        // Returning true consumes the long press, so the item click listener does not also open
        // the conversation.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                
                MsgBox msgbox = (MsgBox) parent.getItemAtPosition(position);
                // The null check skips positions that map to no MsgBox, so only real rows can be
                // marked for deletion.
                if (msgbox != null) {
                    delMsgBox = msgbox;
                    showDelItemDialog(msgbox.getUid());
                }
                
                return true;
            }
        });
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                MsgBox msgbox = (MsgBox) parent.getItemAtPosition(position);
                if (msgbox != null) {
                    User poster = msgbox.getUser();
                    if (poster != null) {
                        // Opens the conversation in reply mode and then marks that user's messages
                        // as read in the local store.
                        Intent intent = new Intent(mContext, MessageContentActivity.class);
                        intent.putExtra("user", poster);
                        intent.putExtra("sendMsgType", MessageContentActivity.SEND_MSG_TYPE_REPLY);
                        startActivity(intent);
                        
                        YouYuanDb db = YouYuanDb.getInstance(mContext);
                        
                        // 更新消息已读状态
                        db.setRead(poster.getId());
                        
                        UmengEvent.onEvent(UmengEvent.CHATLIST_ITEM);
                    }
                }
            }
        });
        
        YouYuanDb db = YouYuanDb.getInstance();
        // The answer picks the data source: false means the inbox has never been filled, so the
        // server is asked; true means the local pages are read directly.
        db.isInitMsgBox(new YouYuanDb.IGetDBCallBack<Boolean>() {
            
            @Override
            public void callBack(Boolean result) {
                
                if (LogUtils.DEBUG) {
                    LogUtils.e("isInitMsgBox初始化信箱状态： " + result);
                }
                
                // Both paths start from the first page so that onSuccess replaces the adapter
                // contents.
                pageNum = 1;
                
                if (!result) {
                    // 服务器的请求数据
                    loadData();
                } else {
                    // 本地数据
                    getMsgBoxs();
                }
                
            }
        });
        
    }
    
    /**
     * Called through the event bus on the main thread; reloads the first local page and reposts
     * the unread count so badges elsewhere match the list.
     */
    public void onEventMainThread(RefreshMsgBoxEvent event) {
        if (LogUtils.DEBUG) {
            LogUtils.e("刷新信箱列表onRefreshData");
        }
        pageNum = 1;
        getMsgBoxs();
        
        YouYuanDb db = YouYuanDb.getInstance();
        db.getAllUnreadMsgBoxCount(new YouYuanDb.IGetDBCallBack<Integer>() {
            
            @Override
            public void callBack(Integer cout) {
                EventBusHelper.getDefault().post(new UpdateMsgCountEvent(cout));
            }
        });
    }
    
    /**
     * Two-button confirm dialog; button index 1 is the second label, the confirm button, and only
     * that index starts a server delete.
     */
    private void showDelItemDialog(final String uid) {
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
                delMsgBox = null;
                dialog.dismiss();
            }
            
            @Override
            public void OnClick(NotificationDialog dialog, DialogModel notification, View v,
                    int buttonPostion) {
                if (buttonPostion == 1) {// 确定删除
                    DeleteMsgBoxRequest request = new DeleteMsgBoxRequest(uid);
                    // The answer arrives in onSuccess under "deleteMsgBox", where delMsgBox is
                    // still needed for the local removal.
                    RequestApiData.getInstance().deleteMsgBox(request, DeleteMsgBoxResponse.class,
                            PrivateMsgActivity.this);
                    
                } else {
                    delMsgBox = null;
                }
                dialog.dismiss();
            }
        });
    }
    
    /**
     * A second pull within 1000 ms sends no request and only stops the refresh indicator.
     */
    private void refreshData() {
        if (!Tools.isFastDoubleClick(1000)) {
            isRefresh = true;
            pageNum = 1;
            loadData();
        } else {
            onLoad();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Reads only the next local page; the server is not asked, so load-more shows rows already
     * saved by an earlier fetch.
     */
    private void loadMoreData() {
        pageNum++;
        getMsgBoxs();
    }
    
    /**
     * Two chained asynchronous reads, the count and then the page. A null or zero count only stops
     * the indicators and leaves the adapter as it is.
     */
    private void getMsgBoxs() {
        final YouYuanDb db = YouYuanDb.getInstance();
        db.getMsgBoxTotalCount(new YouYuanDb.IGetDBCallBack<Integer>() {
            
            @Override
            public void callBack(Integer result) {
                if (result != null) {
                    totalCount = result;
                    if (LogUtils.DEBUG) {
                        LogUtils.d("getMsgBoxList 1 " + "getMsgBoxTotalCount " + totalCount
                                + ", pageNum " + pageNum);
                    }
                    
                    if (totalCount > 0) {
                        db.getAllMsgBoxList(pageNum, localPageSize,
                                new YouYuanDb.IGetDBCallBack<List<MsgBox>>() {
                                    
                                    @Override
                                    public void callBack(List<MsgBox> result) {
                                        // Sends the local page into the same onSuccess path as
                                        // server data; its ArrayList type selects the display
                                        // branch there.
                                        onSuccess("getMsgBoxList", result);
                                    }
                                });
                    } else {
                        onLoad();
                    }
                } else {
                    onLoad();
                }
            }
        });
    }
    
    private void onLoad() {
        // Null-guarded because database callbacks can call this; stops both indicators without
        // touching the loading dialog or the refresh time.
        if (mListView != null) {
            mListView.stopRefresh();
            mListView.stopLoadMore();
        }
    }
    
    /**
     * @Description: 获取信件盒列表 (通知的信件)
     */
    private void loadData() {
        // Asks the server for page pageNum with 20 boxes per page; the answer comes back to
        // onSuccess or onFailure.
        GetMsgBoxListRequest msgBoxListRequest = new GetMsgBoxListRequest("0", pageNum, 20);
        
        RequestApiData.getInstance().getMsgBoxList(msgBoxListRequest, GetMsgBoxListResponse.class,
                this);
        
    }
    
    @Override
    public void onRefresh() {
        refreshData();
    }
    
    @Override
    public void onLoadMore() {
        // Load-more calls that come within 500 ms of the last one are dropped.
        if (!Tools.isFastDoubleClick(500)) {
            loadMoreData();
        }
    }
    
    /**
     * Failure-path cleanup: closes the loading dialog, stops both indicators and stamps the
     * current time as the last refresh.
     */
    private void onLoadFinish() {
        dismissLoadingDialog();
        
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // 设置刷新时间
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
    }
    
    @Override
    public void onResponeStart(String apiName) {
        // A pull-to-refresh fetch shows no dialog, because the pull header is already visible; an
        // initial fetch or a delete shows one.
        if ("getMsgBoxList".equals(apiName)) {
            if (!isRefresh) {
                showLoadingDialog("获取信箱数据中...");
            } else {
                isRefresh = false;
            }
        } else if ("deleteMsgBox".equals(apiName)) {
            showLoadingDialog("正在删除");
        }
        
    }
    
    @Override
    public void onLoading(String apiName, long count, long current) {
        
    }
    
    /**
     * Branches first on the API name and then on the object type: a server response is saved and
     * reread locally, while an ArrayList is a local page to display.
     */
    @Override
    public void onSuccess(String apiName, Object object) {
        if ("getMsgBoxList".equals(apiName)) {
            if (object instanceof GetMsgBoxListResponse) {
                
                GetMsgBoxListResponse response = (GetMsgBoxListResponse) object;
                
                BasePreferences pref = BasePreferences.getInstance();
                // Stores the server's last-message time in preferences before the boxes are
                // handled.
                pref.setLastMsgTime(response.getLastTime());
                ArrayList<MsgBox> listMsgBoxs = response.getListMsgBox();
                if (listMsgBoxs != null && listMsgBoxs.size() > 0) {
                    YouYuanDb db = YouYuanDb.getInstance();
                    // The boxes are read back only after the asynchronous save finishes, so the
                    // local page includes them; both callers set pageNum to 1 first.
                    db.saveMessageBoxAsync(listMsgBoxs, new YouYuanDb.ISaveOkListener() {
                        
                        @Override
                        public void onSaveOk() {
                            getMsgBoxs();
                        }
                    });
                } else {
                    onLoad();
                    dismissLoadingDialog();
                    Tools.showToast("暂无数据");
                }
                
            } else if (object instanceof ArrayList) {
                // A page built by getMsgBoxs; the cast matches the List<MsgBox> delivered by
                // getAllMsgBoxList.
                ArrayList<MsgBox> listMsgBoxs = (ArrayList<MsgBox>) object;
                
                // Page 1 replaces the rows and later pages append, so reloading from page 1 never
                // duplicates rows.
                if (pageNum == 1) {
                    mAdapter.clearData();
                }
                mAdapter.setData(listMsgBoxs);
                mAdapter.notifyDataSetChanged();
                
                YouYuanDb db = YouYuanDb.getInstance();
                // The unread count is read asynchronously and posted for other screens after each
                // page is shown.
                db.getAllUnreadMsgBoxCount(new YouYuanDb.IGetDBCallBack<Integer>() {
                    
                    @Override
                    public void callBack(Integer cout) {
                        EventBusHelper.getDefault().post(new UpdateMsgCountEvent(cout));
                    }
                });
                
                int adapterCount = mAdapter.getCount();
                if (LogUtils.DEBUG) {
                    LogUtils.d("adapterCount " + adapterCount + ", totalCount " + totalCount);
                }
                // For example, with totalCount 45 and pages of 20, page 1 leaves 20 rows and keeps
                // load-more on, page 2 leaves 40, and page 3 leaves 45, where 45 > 45 fails and
                // load-more turns off.
                if (totalCount > adapterCount) {
                    mListView.setPullLoadEnable(true);
                    mListView.setPullLoadFooterView(true);
                } else {
                    mListView.setPullLoadEnable(false);
                    mListView.setPullLoadFooterView(false);
                }
                onLoad();
                dismissLoadingDialog();
            } else {
                onLoad();
                dismissLoadingDialog();
                Tools.showToast("暂无数据");
            }
        } else if ("deleteMsgBox".equals(apiName)) {
            if (object instanceof DeleteMsgBoxResponse) {
                DeleteMsgBoxResponse response = (DeleteMsgBoxResponse) object;
                // State 1 marks server success; any other state leaves both the local store and
                // the list unchanged.
                if (response.getState() == 1) {
                    // 删除成功
                    if (delMsgBox != null) {
                        YouYuanDb db = YouYuanDb.getInstance();
                        // Deletes by uid in the local store; the adapter row is removed only after
                        // that finishes.
                        db.deleteMsgBox(delMsgBox.getUid(), new YouYuanDb.ISaveOkListener() {
                            
                            @Override
                            public void onSaveOk() {
                                if (mAdapter != null) {
                                    // List.remove(Object) finds the row because delMsgBox was
                                    // taken from the adapter's own list.
                                    mAdapter.removeMsgBox(delMsgBox);
                                }
                                delMsgBox = null;
                                dismissLoadingDialog();
                                // the local pages moved up by one: read them again from page 1
                                pageNum = 1;
                                getMsgBoxs();
                            }
                        });
                    }
                    
                } else {
                    Tools.showToast("删除失败");
                    dismissLoadingDialog();
                }
                
            }
        }
        // Runs after every branch, for server responses and local pages alike, with the same name
        // passed in.
        RequestApiData.getInstance().removeAsyncTask(this, apiName);
    }
    
    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // Shows the server's message text, then ends every indicator and the dialog through
        // onLoadFinish.
        Tools.showToast(strMsg);
        onLoadFinish();
    }
    
    /**
     * List adapter over MsgBox rows; the activity decides when to clear, append and notify.
     */
    private class PrivateMsgAdapter extends BaseAdapter {
        private static final String TAG = "PrivateMsgAdapter";
        
        private static final int TOPIC_TEXT_MAX_LINE = 1;
        
        /**
         * Created lazily by the first non-empty setData; until then getCount returns 0 and getItem
         * returns null.
         */
        private List<MsgBox> mListMsgBoxs;
        
        private int contentDefColor;
        private int contentUnreadColor;
        
        private Drawable mDefaultUserIcon;
        
        public PrivateMsgAdapter() {
            
            contentDefColor = getResources().getColor(R.color.private_msg_list_content_color);
            
            contentUnreadColor = getResources().getColor(
                    R.color.private_msg_list_unread_content_color);
            
            mDefaultUserIcon = getResources().getDrawable(R.drawable.user_icon_default);
        }
        
        /**
         * Appends only; a null or empty page is ignored, and the caller must clear before page 1.
         */
        public void setData(List<MsgBox> listMsgBox) {
            if (listMsgBox != null && listMsgBox.size() > 0) {
                if (mListMsgBoxs == null) {
                    mListMsgBoxs = new ArrayList<MsgBox>();
                }
                mListMsgBoxs.addAll(listMsgBox);
            }
        }
        
        public void removeMsgBox(MsgBox box) {
            if (mListMsgBoxs != null && box != null) {
                mListMsgBoxs.remove(box);
                notifyDataSetChanged();
            }
        }
        
        public void clearData() {
            if (mListMsgBoxs != null) {
                mListMsgBoxs.clear();
            }
        }
        
        @Override
        public int getCount() {
            return mListMsgBoxs != null ? mListMsgBoxs.size() : 0;
        }
        
        @Override
        public MsgBox getItem(int position) {
            MsgBox item = null;
            // Any out-of-range position is caught and yields null, which bindView then skips.
            try {
                item = mListMsgBoxs != null ? mListMsgBoxs.get(position) : null;
            } catch (Exception e) {
            }
            return item;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // View-holder reuse: a new row inflates once and stores its child views in the tag,
            // and a recycled row reads them back.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.private_msg_list_item, null);
                holder = new ViewHolder();
                holder.userHeadImg = (ImageView) convertView
                        .findViewById(R.id.private_msg_user_head_img);
                holder.unreadIcon = (ImageView) convertView
                        .findViewById(R.id.private_msg_unread_state);
                holder.userName = (TextView) convertView.findViewById(R.id.private_msg_user_name);
                holder.topicText = (TextViewEllipseEndFixed) convertView
                        .findViewById(R.id.private_msg_text);
                holder.topicTime = (TextView) convertView.findViewById(R.id.private_msg_time);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            bindView(position, holder);
            
            return convertView;
        }
        
        private void bindView(int position, ViewHolder holder) {
            MsgBox msgBox = getItem(position);
            if (msgBox != null && holder != null) {
                
                User poster = msgBox.getUser();
                if (poster != null) {
                    setUserHeadImg(holder.userHeadImg, poster);
                    
                    holder.userName.setText(poster.getName());
                }
                
                int isRead = msgBox.getIsRead();
                // A value of 1 hides the unread dot; any other value shows it.
                if (isRead == 1) {
                    holder.unreadIcon.setVisibility(View.GONE);
                } else {
                    holder.unreadIcon.setVisibility(View.VISIBLE);
                }
                
                setMsgContent(holder.topicText, msgBox.getMessage(), isRead);
                setSendDate(holder.topicTime, msgBox.getTime());
            }
            
        }
        
        /**
         * @Description: 设置用户头像
         */
        private void setUserHeadImg(ImageView headImgView, User poster) {
            
            // Held in a final local so the click listener below can use it as the Intent context.
            final BaseApplication application = BaseApplication.getInstance();
            
            /* 显示用户默认头像 */
            headImgView.setImageDrawable(mDefaultUserIcon);
            
            Image image = poster.getIcon();
            if (image != null) {
                
                String iconUrl = image.getThumbnailUrl();
                ViewGroup.LayoutParams layoutParams = headImgView.getLayoutParams();
                // The view's layout size is passed to the loader as the maximum decode size.
                int maxWidth = layoutParams.width;
                int maxHeight = layoutParams.height;
                
                String imgUrl = iconUrl;
                headImgView.setTag(imgUrl);
                if (!StringUtils.isEmpty(imgUrl)) {
                    BaseApplication.getInstance()
                            .getImageLoader()
                            .get(imgUrl, VolleyUtil.getImageListener(headImgView), maxWidth,
                                    maxHeight, true);
                }
                // The user is stored on the view, so a tap opens the user currently bound to that
                // row rather than one captured when the listener was first made.
                headImgView.setTag(R.id.tag_obj, poster);
                headImgView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        User user = (User) v.getTag(R.id.tag_obj);
                        Intent intent = new Intent(application, UserInfoActivity.class);
                        intent.putExtra("user", user);
                        startActivity(intent);
                    }
                });
            } else {
                // a recycled row keeps no earlier user's avatar tap
                headImgView.setOnClickListener(null);
            }
        }
        
        /**
         * @Description: 设置消息内容
         */
        private void setMsgContent(TextViewEllipseEndFixed view, Message message, int isRead) {
            if (view != null && message != null) {
                
                // Clears any text left on a recycled row; if a message has no text, voice or
                // image, the view stays empty.
                view.clearText();
                
                String msgText = message.getContent();
                Image image = message.getImage();
                String voice = message.getVoiceData();
                
                view.setTextColor(contentDefColor);
                
                // Priority is text, then voice, then image. Only a voice label with isRead equal
                // to 0 gets the unread colour, and the single-line limit is set only for text.
                if (!StringUtils.isEmpty(msgText)) {
                    view.setText(msgText);
                    view.setMaxLines(TOPIC_TEXT_MAX_LINE);
                } else if (!StringUtils.isEmpty(voice)) {
                    view.setText("[语音]");
                    if (isRead == 0) {
                        view.setTextColor(contentUnreadColor);
                    }
                    
                } else if (image != null && !StringUtils.isEmpty(image.getThumbnailUrl())) {
                    view.setText("[图片]");
                }
                
            }
        }
        
        /**
         * @Description: 设置消息发送时间
         */
        private void setSendDate(TextView topicTime, String date) {
            if (topicTime != null) {
                if (!StringUtils.isEmpty(date)) {
                    String formateDate;
                    // A date made only of digits parses as a number and uses the numeric overload;
                    // any other string throws NumberFormatException and falls back to the string
                    // overload.
                    try {
                        formateDate = DateUtils.getTimeDisplay(Long.parseLong(date));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        formateDate = DateUtils.getTimeDisplay(date);
                    }
                    if (LogUtils.DEBUG)
                        LogUtils.d(TAG, "话题发布日期格式化时间：date= " + date + ", formateDate= "
                                + formateDate);
                    topicTime.setText(formateDate);
                }
            }
        }
        
    }
    
    /**
     * Static holder stored as each row's tag so getView looks up child views only once per
     * inflated row.
     */
    private static class ViewHolder {
        private ImageView userHeadImg;
        private ImageView unreadIcon;
        private TextView userName;
        private TextViewEllipseEndFixed topicText;
        private TextView topicTime;
        
    }
}
