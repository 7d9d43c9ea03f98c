/*
 * Shows a paged, pull-to-refresh list of users near a position passed in the intent as the float
 * extras "lat" and "lng". refreshData and loadMoreData set pageNum and the flags, then loadData
 * sends a nearUser request with this activity as the callback. onSuccess appends each page to
 * NearbyUserAdapter, clearing it first after a refresh, and turns pull-to-load off once the server
 * total is reached. isShowLoading keeps the loading dialog off for load-more requests. Tapping a
 * row opens UserInfoActivity with that User.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.model.DialogModel;
import com.app.model.Image;
import com.app.model.User;
import com.app.model.request.NearUserRequest;
import com.app.model.response.NearUserResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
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
 * 附近的人列表界面
 */
public class NearByUserListActivity extends BaseActivity implements PullRefreshListView.IXListViewListener,ResponeCallBack {
    private PullRefreshListView mListView;
    /**
     * These texts are shown by the list header in its idle, release-ready and loading states.
     */
    private String refreshNormalText = "下拉可以刷新";
    private String refreshReadyText = "释放刷新附近2000米内的朋友";
    private String refreshLoadingText = "正在加载，附近2000米内的朋友";

    private NearbyUserAdapter mAdapter;

    /**
     * Each request asks for 20 rows; pageNum counts from 1.
     */
    private final int pageSize = 20;
    private int pageNum = 1;
    private boolean isRefreshData = false;
    /**
     * isShowLoading is false only between a load-more pull and its answer, so those loads show no
     * dialog.
     */
    private boolean isShowLoading = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_user_list_view_layout);
        UmengEvent.onEvent(UmengEvent.NEARUSERVIEW_VIEW);
        initActionBar();
        init();
    }

    private void initActionBar() {
        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager().
                findFragmentById(R.id.nearby_user_action_bar_fragment);
        actionBarFragment.setTitleName("附近的人");
        // 左侧按钮
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**初始化*/
    private void init() {
        // 下拉列表控件
        mListView = (PullRefreshListView) findViewById(R.id.nearby_user_list_view);
        mListView.setPullRefreshEnable(true);
        // Load-more starts off and is switched on only after a non-empty page arrives.
        mListView.setPullLoadEnable(false);
        // 设置下拉刷新的监听器
        mListView.setXListViewListener(this);
        mListView.setFooterDividersEnabled(false);
        BaseApplication application = BaseApplication.getInstance();
        application.getRegisterDeviceResponse();
        mListView.setRefreshNormalText(refreshNormalText);
        mListView.setRefreshReadyText(refreshReadyText);
        mListView.setRefreshLoadingText(refreshLoadingText);
        // The header's time label is set to now here and again after every finished load.
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
        /** item 点击监听器 */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions that hold no user give null and are ignored.
                User user = (User)parent.getItemAtPosition(position);
                if (user != null) {
                    // 跳转到用户资料界面
                    Intent intent = new Intent(mContext, UserInfoActivity.class);
                    // The whole User object goes to UserInfoActivity as an intent extra.
                    intent.putExtra("user", user);
                    startActivity(intent);
                    UmengEvent.onEvent(UmengEvent.NEARUSERVIEW_DETAIL);
                }
            }
        });

        //下拉列表适配器
        mAdapter = new NearbyUserAdapter();
        mListView.setAdapter(mAdapter);

        // The first load goes through refreshData, so it starts at page 1 with the refresh flag
        // set.
        refreshData();
    }

    /**刷新数据*/
    private void refreshData() {
        isRefreshData = true;
        // A refresh always restarts at page 1; the clearing flag takes effect when the answer
        // arrives.
        pageNum = 1;
        loadData();
    }

    /**加载更多数据*/
    private void loadMoreData() {
        // pageNum rises before the request is sent. After page 1, the next pull asks for page 2
        // with size 20, even if an earlier request failed.
        pageNum++;
        isShowLoading = false;
        loadData();
    }

    /** 加载数据 */
    private void loadData() {
        // A missing extra reads as 0, and a 0 in either coordinate is treated as having no
        // location.
        float userLat = getIntent().getFloatExtra("lat", 0);
        float userLng = getIntent().getFloatExtra("lng", 0);
        // 请求参数
        if (userLat != 0 && userLng != 0) {
            NearUserRequest requestData = new NearUserRequest(userLat, userLng, pageNum, pageSize);
            RequestApiData.getInstance().nearUser(requestData, NearUserResponse.class, this);
        } else {
            // Stopping the header first lets the user pull again after the dialog closes.
            onLoadFinish();
            showGetLocationFailureDialog(); //   获取经纬度失败，弹出消息框
        }
    }

    /** 获取地点失败后处理 */
    private void showGetLocationFailureDialog() {
        DialogModel notification = new DialogModel();
        notification.setNotifTitle("提示");
        notification.setNotifMessage("您可以通过下面的操作让我们更加准确的帮助您找到周围的伙伴：" +
                "<br>在设置中打开GPS和无线网络");
        notification.setNotifType(1);
        ArrayList<String> listBtnText = new ArrayList<String>();
        listBtnText.add("取消");
        listBtnText.add("设置");
        notification.setListButtonText(listBtnText);
        showNotificationDialog(notification, new NotificationDialog.IOnClikDialogButtonListener() {
            @Override
            public void onCancel(NotificationDialog notificationDialog) {
                notificationDialog.dismiss();
            }

            @Override
            public void OnClick(NotificationDialog notificationDialog, DialogModel notification, View view, int btIndex) {
                // Index 1 is the second button, "设置" in listBtnText, which opens the system
                // location settings. "取消" closes the whole screen.
                if (btIndex == 1) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(intent);
                } else {
                    finish();
                }
                notificationDialog.dismiss();
            }
        });
    }

    /**加载完成*/
    private void onLoadFinish() {
        // 停止刷新
        mListView.stopRefresh();
        // 停止加载
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
    }

    @Override
    public void onResponeStart(String apiName) {
        // Only the list request shows a dialog, and only when it is not a load-more.
        if ("nearUserList".equals(apiName)) {
            if (isShowLoading) {
                showLoadingDialog("正在加载数据");
            }
        }
    }

    @Override
    public void onLoading(String apiName, long count, long current) {
    }

    @Override
    public void onSuccess(String apiName, Object obj) {
        // Answers that arrive after the activity started finishing are ignored, including the
        // dialog dismiss.
        if (!isFinishing()) {
            if ("nearUserList".equals(apiName)) {
                if (obj instanceof NearUserResponse) {
                    NearUserResponse nearUserResponse = (NearUserResponse) obj;
                    ArrayList<User> listTopics = nearUserResponse.getListUser();
                    int totalCount = nearUserResponse.getTotal();
                    // The dialog is switched back on so the next refresh shows it again.
                    if (!isShowLoading) {
                        isShowLoading = true;
                    }
                    if (listTopics != null && listTopics.size() > 0) {
                        if (mListView != null) mListView.setPullLoadEnable(true);
                        if (mAdapter != null) {
                            // Rows are cleared only when a non-empty page arrives. An empty
                            // refresh answer keeps the old rows and leaves isRefreshData set.
                            if (isRefreshData) { // 刷新数据，需要清空listView数据
                                mAdapter.clearData();
                                isRefreshData = false;
                            }
                            mAdapter.setData(listTopics);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    // Example with a total of 45: pages of 20 and 20 leave 40 rows, so load-more
                    // stays on. A third page of 5 makes 45, and load-more is switched off.
                    if (totalCount <= mAdapter.getCount()) {
                        if (mListView != null) {    // 不能加载更多
                            mListView.setPullLoadEnable(false);
                        }
                    }
                }
                // The header and footer are stopped for any list answer, even one of an unexpected
                // type.
                onLoadFinish();
            }
            dismissLoadingDialog();
        }

    }

    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // A failed list load swaps the list for the no-network hint. Tapping the hint brings the
        // list back and starts a fresh page-1 load.
        if (mListView != null && "nearUserList".equals(apiName)) {
            mListView.setVisibility(View.GONE);
            final View view = findViewById(R.id.not_network_hint_layout);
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
        // After a failure the dialog is closed and the dialog flag restored, so the next load
        // behaves like a fresh one.
        dismissLoadingDialog();
        if (!isShowLoading) {
            isShowLoading = true;
        }
        onLoadFinish();
    }

    @Override
    public void onRefresh() {
        refreshData();
    }

    @Override
    public void onLoadMore() {
        // 如果快速点击就不让加载列表
        if (!Tools.isFastDoubleClick(500)) {
            loadMoreData();
        }
    }

    /**适配器*/
    private class NearbyUserAdapter extends BaseAdapter {
        private static final String TAG = "NearbyUserAdapter";
        private List<User> mListUser;
        /**
         * The default picture is loaded once per adapter and shared by every row.
         */
        private Drawable mDefaultUserIcon = getResources().getDrawable(R.drawable.user_icon_default);

        private LayoutInflater mInflater = LayoutInflater.from(BaseApplication.getInstance());

        public NearbyUserAdapter() {
        }

        /**
         * Appends a page to the existing rows and ignores null or empty input. The backing list is
         * created on the first non-empty page.
         */
        public void setData(List<User> listAd) {
            if(listAd == null || listAd.size() <= 0) {
                return;
            } else {
                if(mListUser == null) {
                    mListUser = new ArrayList<User>();
                }
                mListUser.addAll(listAd);
            }
        }

        /**
         * Empties the list but keeps the same list object for later appends.
         */
        public void clearData() {
            if (mListUser != null) {
                mListUser.clear();
            }
        }

        @Override
        public int getCount() {
            return mListUser != null ? mListUser.size() : 0;
        }

        @Override
        public User getItem(int position) {
            // An index out of range, or a list not yet created, gives null instead of throwing;
            // bindView and the item click rely on that null.
            User user = null;
            try {
                user = mListUser != null ? mListUser.get(position) : null;
            } catch (Exception e) {
            }

            return user;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row view is inflated only when there is none to reuse. Its holder is stored as the
            // view tag so reused rows skip the findViewById lookups.
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.nearby_user_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.userHeadImg = (ImageView) convertView.findViewById(R.id.near_user_head_img);
                viewHolder.userName = (TextView) convertView.findViewById(R.id.near_user_name);
                viewHolder.nearDistance =(TextView) convertView.findViewById(R.id.near_distance);
                viewHolder.signText =(TextViewEllipseEndFixed) convertView.findViewById(R.id.near_sign_text);
                viewHolder.lastActive = (TextView) convertView.findViewById(R.id.near_last_active);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            bindView(position, viewHolder);
            return convertView;
        }

        /**
         * 用来装载不同的数据
         * @param position 列表位置
         * @param viewHolder item View容器
         */
        private void bindView(int position, ViewHolder viewHolder) {
            if(viewHolder != null) {
                User userInfo = getItem(position);
                if(userInfo != null) {
                    setUserHeadImg(viewHolder.userHeadImg, userInfo);
                    viewHolder.userName.setText(userInfo.getNickName());

                }
                //设置 sign text
                viewHolder.signText.setText(userInfo.getSign());
                //最后活动时间
                long formatDate = userInfo.getLastActive();
                // A last-active time of 0 or less clears the label, so a reused row does not keep
                // the previous user's time.
                if (formatDate > 0) {
                    String displayDate = DateUtils.getTimeDisplay(formatDate);
                    if (LogUtils.DEBUG) {
                        LogUtils.d(TAG, "话题发布日期格式化时间：date= " + formatDate + ", formateDate= " + displayDate);
                    }
                    viewHolder.lastActive.setText(displayDate);
                } else {
                    viewHolder.lastActive.setText("");
                }
                String distance = userInfo.getDistance();
                // An empty distance or the string "0" blanks the field; any other value goes
                // through Tools.getDistance.
                if (!StringUtils.isEmpty(distance) && !"0".equals(distance)) {
                    viewHolder.nearDistance.setText(Tools.getDistance(distance));
                }else {
                    viewHolder.nearDistance.setText("");
                }
            }

        }

        /**设置用户头像*/
        private void setUserHeadImg(ImageView imageView, User userInfo) {
            Image userIconImage = userInfo.getIcon();
            // The default picture is set before loading, so a reused row never shows the previous
            // user's picture while the new one loads or when the user has none.
            imageView.setImageDrawable(mDefaultUserIcon);
            if(userIconImage != null) {
                String url = userIconImage.getThumbnailUrl();
                int width = imageView.getLayoutParams().width;
                int height = imageView.getLayoutParams().height;
                imageView.setTag(url);
                if(!StringUtils.isEmpty(url)){
                    BaseApplication.getInstance().getImageLoader().get(url, VolleyUtil.getImageListener(imageView),
                            width, height, true);
                }
            }
        }
    }

    /** item View容器 用来优化ListView */
    private static class ViewHolder {
        /**
         * Holds one row's child views so getView can rebind without looking them up again.
         */
        private ImageView userHeadImg;  //用户头像
        private TextView userName;      //用户昵称
        private TextView nearDistance;  //距离
        private TextViewEllipseEndFixed signText;        //sign
        private TextView lastActive;    //最后活动时间
    }
}
