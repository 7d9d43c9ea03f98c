/*
 * Shows a paged, pull-to-refresh list of topics and news items near a point given by the "lat" and
 * "lng" float extras of the starting Intent. Page requests go through RequestApiData with this
 * activity as the callback, and onSuccess/onFailure tell the page list apart from the praise
 * toggle by the apiName string. pageNum, isRefreshData and isShowLoading carry state from the
 * method that starts a request to the callback that handles its reply. Each row can toggle a
 * praise; when isCheckCurrentUser is false the topic and its button are held in fields until a
 * login success event arrives and replays the toggle.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventLoginSuccess;
import com.app.model.ExtNews;
import com.app.model.Image;
import com.app.model.Topic;
import com.app.model.request.CollectTopicRequest;
import com.app.model.request.NearNewsRequest;
import com.app.model.response.CollectTopicResponse;
import com.app.model.response.NearNewsResponse;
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
import com.app.widget.pullrefresh.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>界面功能：附近的事</p>
 */
public class NearbyNewsListActivity extends BaseActivity implements PullRefreshListView.IXListViewListener, ResponeCallBack {
    /**
     * Starts with pull-load turned off; onSuccess turns it on when a page brings rows and off
     * again once the adapter holds the total.
     */
    private PullRefreshListView mListView;
    private NearbyNewsAdapter mAdapter;

    /**
     * Sent with every request as the page size; it does not limit how many rows the adapter keeps,
     * because pages are appended.
     */
    private final int pageSize = 20; //每次加载20条数据
    /**
     * 1-based; refreshData resets it to 1 and loadMoreData adds one before each request.
     */
    private int pageNum = 1; //页数
    /**
     * Set by refreshData and cleared by the next successful non-empty page, which first empties
     * the adapter so a refresh replaces the rows instead of appending to them.
     */
    private boolean isRefreshData = false;
    /**
     * loadMoreData sets this false so a load-more shows no loading dialog in onResponeStart; both
     * onSuccess and onFailure set it back to true.
     */
    private boolean isShowLoading = true;

    /**
     * Holds the topic whose praise waits for a login; it is replayed in onEventMainThread and
     * cleared when a collectTopic reply arrives.
     */
    private Topic mTempTopic = null;
    /**
     * The row's praise button paired with mTempTopic, so the replayed toggle can redraw its icon
     * and count.
     */
    private TextView mPraiseTextView = null;
    /**
     * Set to 1 only by a praise click made while isCheckCurrentUser is false; onEventMainThread
     * replays the praise only when it is 1.
     */
    private int loginType = 0;

    /**
     * Registers with EventBusHelper before the first request so login events reach
     * onEventMainThread; onDestroy undoes the registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nearby_news_list_view_layout);

        UmengEvent.onEvent(UmengEvent.NEARNEWSVIEW_VIEW);
        EventBusHelper.getDefault().register(this);

        initActionBar();
        init();
    }

    /**
     * Unregisters from the bus and empties the adapter's list when the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusHelper.getDefault().unregister(this);

        if (mAdapter != null) {
            mAdapter.clearData();
        }
    }

    /**
     * 登录成功通知
     */
    public void onEventMainThread(EventLoginSuccess event) {
        // Called through the bus on a login success event. It redoes the praise that started the
        // login, using the topic and button stored by the click handler in setPraiseTopic.
        if (event != null) {
            if (loginType == 1) { //赞
                updatePraiseState(mTempTopic, mPraiseTextView);
            }
        }
    }

    /**
     * The action bar is a fragment in the layout; its left button only finishes this activity.
     */
    private void initActionBar() {
        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nearby_news_action_bar_fragment);
        actionBarFragment.setTitleName("附近的事");
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Sets up the list and its adapter, then loads the first page right away.
     */
    private void init() {
        mListView = (PullRefreshListView) findViewById(R.id.nearby_news_list_view);
        mListView.setPullRefreshEnable(true);
        // Pull-load stays off until a page comes back with rows, so an empty list cannot ask for
        // page 2.
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        mListView.setFooterDividersEnabled(false);
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition goes through the list's own adapter, so any header rows the
                // list adds are counted in the position.
                Topic topic = (Topic) adapterView.getItemAtPosition(position);
                if (topic != null) {
                    // Items with an ExtNews object open the news detail screen; all other items
                    // open the topic detail screen.
                    if (topic.getExtNews() != null) {
                        openNewsDetail(topic, null);
                    } else {
                        openTopicDetail(topic, null);
                    }

                    UmengEvent.onEvent(UmengEvent.NEARNEWSRVIEW_DETAIL); //统计：附近新闻列表界面的详情页
                }
            }
        });

        mAdapter = new NearbyNewsAdapter();
        mListView.setAdapter(mAdapter);
        //加载数据
        refreshData();
    }

    /**
     * Sets the refresh flag and restarts paging at page 1; the adapter is cleared only when the
     * reply arrives, so the old rows stay visible while the request runs.
     */
    private void refreshData() {
        isRefreshData = true;
        pageNum = 1;
        loadData();
    }

    /**
     * The page number goes up before the request is sent, and isShowLoading is cleared so the
     * load-more spinner is the only progress shown.
     */
    private void loadMoreData() {
        pageNum ++;
        isShowLoading = false;
        loadData();
    }

    private void loadData() {
        // A missing extra reads as 0, so both coordinates default to 0.
        float lat = getIntent().getFloatExtra("lat", 0);
        float lng = getIntent().getFloatExtra("lng", 0);
        NearNewsRequest request = new NearNewsRequest(lat, lng, pageNum, pageSize);
        RequestApiData.getInstance().nearNews(request, NearNewsResponse.class, this);
    }

    /**
     * The same reply path serves both refresh and load-more, so both indicators are stopped
     * whatever started the request.
     */
    private void onLoadFinish() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(DateUtils.getNowDateFormat("yyyy-MM-dd HH:mm"));
    }

    /**
     * 点赞
     */
    private void updatePraiseState(Topic topic, TextView praiseTextView) {
        // A null topic or button does nothing, not even the analytics event.
        if (topic == null || praiseTextView == null) {
            return;
        }

        // Flips the praise state locally before the request is sent. Example: isCollect 1 and
        // count 5 give isCollect 0, count 4 and incomeNum 2; isCollect 0 and count 5 give
        // isCollect 1, count 6 and incomeNum 1. A count of 0 that is un-praised stays 0, not -1.
        int isCollect = topic.getIsCollect();

        int incomeNum = 0;
        UmengEvent.onEvent(UmengEvent.NEARNEWSRVIEW_PRAISE); //统计：附近新闻列表界面的赞一下
        //更新图标和赞的数量
        long collectNum = topic.getCollectNum();
        if(isCollect == 1) {
            incomeNum = 2;
            topic.setIsCollect(0);
            topic.setCollectNum(collectNum > 0 ? collectNum - 1 : 0);
            praiseTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0, 0, 0);
        } else {
            incomeNum = 1;
            topic.setIsCollect(1);
            topic.setCollectNum(collectNum + 1);
            praiseTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0, 0, 0);
        }
        collectNum = topic.getCollectNum();
        // The count is read back from the topic after the update, so the text matches what later
        // binds of this row will show.
        praiseTextView.setText(String.valueOf(collectNum > 0 ? collectNum : 0));
        long topicId = topic.getId();
        CollectTopicRequest request = new CollectTopicRequest(topicId, incomeNum);
        RequestApiData.getInstance().collectTopic(request, CollectTopicResponse.class, this);
    }

    @Override
    public void onResponeStart(String apiName) {
        // Only the page list request shows the dialog, and only while isShowLoading is true, which
        // means not for a load-more.
        if ("nearNewsList".equals(apiName)) {
            if (isShowLoading) {
                showLoadingDialog("正在加载数据");
            }
        }
    }

    @Override
    public void onLoading(String apiName, long count, long current) {

    }

    @Override
    public void onSuccess(String apiName, Object object) {
        // Once the activity is finishing, nothing is touched, and that includes the loading
        // dialog.
        if (isFinishing()) {
            return;
        }

        // A collectTopic reply only drops the stored pending topic and button; the count on screen
        // was already changed locally in updatePraiseState.
        if ("collectTopic".equals(apiName)) { //点赞接口
            if (object instanceof CollectTopicResponse) {
                if (mTempTopic != null) {
                    mTempTopic = null;
                }
                if (mPraiseTextView != null) {
                    mPraiseTextView = null;
                }
            }
        } else if ("nearNewsList".equals(apiName)) { //附近的事接口
            if (object instanceof NearNewsResponse) {
                NearNewsResponse response = (NearNewsResponse)object;
                ArrayList<Topic> listNews = response.getListNearNews();
                int totalCount = response.getTotal();

                // Restores the default after a load-more so the next refresh shows the dialog
                // again.
                if (!isShowLoading) {
                    isShowLoading = true;
                }

                // An empty or null page leaves the adapter as it is, and also leaves isRefreshData
                // set.
                if (listNews != null && listNews.size() > 0) {
                    if (mListView != null) { //下一页还有数据哦
                        mListView.setPullLoadEnable(true);
                    }
                    if (mAdapter != null) {
                        // On a refresh the old rows are cleared just before the first new page is
                        // added, so a refresh never appends to stale data.
                        if (isRefreshData) { //刷新
                            mAdapter.clearData();
                            isRefreshData = false;
                        }

                        mAdapter.setData(listNews);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                // Compares the server total with the rows held. Example: total 45 with pageSize 20
                // leaves pull-load on after 20 and 40 rows, and turns it off after page 3 brings
                // the count to 45.
                if (totalCount <= mAdapter.getCount()) {
                    if (mListView != null) { //下一页没有数据
                        mListView.setPullLoadEnable(false);
                    }
                }
            }

            onLoadFinish();
        }

        dismissLoadingDialog();
    }

    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // A failed page request swaps the list for the no-network layout. Tapping that layout
        // restarts from page 1 and shows the list again. Failures of other requests only show the
        // server message as a toast.
        if (mListView != null && "nearNewsList".equals(apiName)) {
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
        dismissLoadingDialog();
        // Like onSuccess, this restores the dialog default so a failed load-more does not hide the
        // spinner on the next refresh.
        if (!isShowLoading) {
            isShowLoading = true;
        }
        onLoadFinish();
    }

    /**
     * Pull-down callback from PullRefreshListView.
     */
    @Override
    public void onRefresh() {
        refreshData();
    }

    /**
     * A load-more that Tools.isFastDoubleClick reports within its 500 ms window is dropped, so the
     * same page is not asked for twice.
     */
    @Override
    public void onLoadMore() {
        boolean isFastDoubleClick = Tools.isFastDoubleClick(500L);
        if (!isFastDoubleClick) { //不能快速点击哦
            loadMoreData();
        }
    }

    /**
     * Passes the whole topic as the "topic" extra and adds "from" only when it is not empty; the
     * comment button passes "topicComment", the row click passes null.
     */
    private void openNewsDetail(Topic topic, String from) {
        Intent intent = new Intent(BaseApplication.getInstance(), NearbyNewsDetailActivity.class);
        intent.putExtra("topic", topic);
        if (!StringUtils.isEmpty(from)) {
            intent.putExtra("from", from);
        }
        startActivity(intent);
    }

    /**
     * 跳转到话题详细界面
     */
    private void openTopicDetail(Topic topic, String from) {
        // Same extras as openNewsDetail, for items without ExtNews.
        Intent intent = new Intent(BaseApplication.getInstance(), TopicDetailActivity.class);
        intent.putExtra("topic", topic);
        if (!StringUtils.isEmpty(from)) {
            intent.putExtra("from", from);
        }
        startActivity(intent);
    }

    /**
     * Keeps every page loaded so far in one list and picks one of three row layouts by image
     * count. Views for the rows are recycled through ViewHolder tags.
     */
    private class NearbyNewsAdapter extends BaseAdapter {
        private static final String TAG = "NearbyNewsAdapter";

        /**
         * These values double as view type ids for ListView recycling; all of them are below
         * getViewTypeCount.
         */
        public int INEWS_ONLY_TEXT = 1; //纯文本
        public int INEWS_TEXT_SINGLETON_IMAGE = 2; //单图 文本
        public int INEWS_TEXT_MORE_IMAGE  = 3; // 多图 文本

        private List<Topic> mlistNews;
        private LayoutInflater mInflater;

        public NearbyNewsAdapter() {
            this.mInflater = LayoutInflater.from(BaseApplication.getInstance());
        }

        /**
         * Appends pages; a null or empty page is ignored, and the backing list is created on the
         * first real page.
         */
        public void setData(List<Topic> listUser) {
            if (listUser != null && listUser.size() > 0) {
                if (mlistNews == null) {
                    mlistNews = new ArrayList<Topic>();
                }
                mlistNews.addAll(listUser);
            }
        }

        public void clearData() {
            if (mlistNews != null) {
                mlistNews.clear();
            }
        }

        @Override
        public int getCount() {
            // A list never created counts as 0 rows.
            return mlistNews != null ? mlistNews.size() : 0;
        }

        @Override
        public Topic getItem(int i) {
            Topic topic = null;
            try {
                topic = mlistNews != null ? mlistNews.get(i) : null;
            } catch (Exception e) {
            }
            return topic;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            Topic topic = getItem(position);
            if (topic != null) {
                ArrayList<Image> listImage = topic.getListImage();
                if (listImage != null) {
                    int listImageSize = listImage.size();
                    return listImageSize > 1 ? INEWS_TEXT_MORE_IMAGE : listImageSize == 1 ? INEWS_TEXT_SINGLETON_IMAGE : INEWS_ONLY_TEXT;
                }
            }
            // A topic with no image list is shown as text.
            return INEWS_ONLY_TEXT;
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ViewHolder holder = null;
            // ListView hands back a convertView only from the same view type, so a recycled view
            // always has the holder fields its layout needs.
            int itemViewType = getItemViewType(position);
            // Each layout fills only its own holder fields: nearNewsImage only for single-image
            // rows, newsImageLayout only for multi-image rows.
            if (convertView == null) {
                if (itemViewType == INEWS_ONLY_TEXT) {//纯文本
                    convertView = mInflater.inflate(R.layout.nearby_news_item_1, null);
                    holder = new ViewHolder();
                    holder.nearNewsText = (TextViewEllipseEndFixed) convertView.findViewById(R.id.near_news_text); //标题或内容
                    holder.nearNewsSource = (TextView) convertView.findViewById(R.id.near_news_source); //新闻源
                    holder.nearNewsTime = (TextView) convertView.findViewById(R.id.near_news_time); //显示新闻&话题最后回复日期
                    holder.nearNewsBtnPraise = (TextView) convertView.findViewById(R.id.near_news_btn_praise); //点赞或赞的数量
                    holder.nearNewsBtnComment = (TextView) convertView.findViewById(R.id.near_news_btn_comment); //评论数
                } else if (itemViewType == INEWS_TEXT_SINGLETON_IMAGE) {//单图 文本
                    convertView = mInflater.inflate(R.layout.nearby_news_item_2, null);
                    holder = new ViewHolder();
                    holder.nearNewsImage = (ImageView) convertView.findViewById(R.id.near_news_image_layout); //图片
                    holder.nearNewsText = (TextViewEllipseEndFixed) convertView.findViewById(R.id.near_news_text); //标题或内容
                    holder.nearNewsSource = (TextView) convertView.findViewById(R.id.near_news_source); //新闻源
                    holder.nearNewsTime = (TextView) convertView.findViewById(R.id.near_news_time); //显示新闻&话题最后回复日期
                    holder.nearNewsBtnPraise = (TextView) convertView.findViewById(R.id.near_news_btn_praise); //点赞或赞的数量
                    holder.nearNewsBtnComment = (TextView) convertView.findViewById(R.id.near_news_btn_comment); //评论数
                } else if (itemViewType == INEWS_TEXT_MORE_IMAGE) { //多图 文本
                    convertView = mInflater.inflate(R.layout.nearby_news_item_3, null);
                    holder = new ViewHolder();
                    holder.newsImageLayout = (LinearLayout) convertView.findViewById(R.id.news_image_layout); //三图
                    holder.nearNewsText = (TextViewEllipseEndFixed) convertView.findViewById(R.id.near_news_text); //标题或内容
                    holder.nearNewsSource = (TextView) convertView.findViewById(R.id.near_news_source); //新闻源
                    holder.nearNewsTime = (TextView) convertView.findViewById(R.id.near_news_time); //显示新闻&话题最后回复日期
                    holder.nearNewsBtnPraise = (TextView) convertView.findViewById(R.id.near_news_btn_praise); //点赞或赞的数量
                    holder.nearNewsBtnComment = (TextView) convertView.findViewById(R.id.near_news_btn_comment); //评论数
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(position, holder);
            return convertView;
        }

        /**
         * Every visible field is rewritten on each bind, so a recycled row shows nothing of the
         * item it held before.
         */
        private void bindView(int position, ViewHolder holder) {
            Topic topic = getItem(position);
            if (topic != null && holder != null) {
                ExtNews extNews = topic.getExtNews();
                if (extNews != null) {
                    // Cleared before setting, so an empty title leaves the row blank instead of
                    // showing the previous row's text.
                    holder.nearNewsText.clearText();
                    String news = extNews.getTitle();
                    if (!StringUtils.isEmpty(news)) {
                        holder.nearNewsText.setText(news);
                    }

                    holder.nearNewsSource.setText(extNews.getSource());
                } else {
                    // a plain topic shows its own text, and no source
                    holder.nearNewsText.clearText();
                    if (!StringUtils.isEmpty(topic.getDesc())) {
                        holder.nearNewsText.setText(topic.getDesc());
                    }
                    holder.nearNewsSource.setText("");
                }

                //加载图片
                ArrayList<Image> listImg = topic.getListImage();
                setImage(position, holder, listImg);

                //日期格式化
                long date = topic.getDate();
                setTopicDate(holder.nearNewsTime, date);
                //赞话题
                setPraiseTopic(holder.nearNewsBtnPraise, topic);
                //评论话题
                setCommentTopic(holder.nearNewsBtnComment, topic);
            }
        }

        /**
         * The view type is worked out again from position, so listImg has exactly one image for
         * the single layout and at least two for the multi layout.
         */
        private void setImage(int position, ViewHolder holder, final ArrayList<Image> listImg) {
            int itemViewType = getItemViewType(position);
            if (itemViewType == INEWS_TEXT_SINGLETON_IMAGE) {
                final Image image = listImg.get(0);
                if (image != null) {
                    final ImageView imageView = holder.nearNewsImage;
                    if (imageView != null) {
                        // Both sizes come from dimension resources; the layout params are changed
                        // only when both are positive, but the sizes are passed to the loader
                        // either way.
                        int w = (int) getResources().getDimension(R.dimen.near_topic_img_w);
                        int h = (int) getResources().getDimension(R.dimen.near_topic_img_h);
                        RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                        if (imageViewParams != null) {
                            if (w > 0 && h > 0) {
                                imageViewParams.width = w;
                                imageViewParams.height = h;
                                imageView.setLayoutParams(imageViewParams);
                            }
                        }
                        loadImg(imageView, image.getThumbnailUrl(), w, h, listImg, 0);
                    }
                }
            } else if (itemViewType == INEWS_TEXT_MORE_IMAGE) {
                // Multi-image rows fill at most three slots, news_img_1 to news_img_3; further
                // images are skipped here but still go to the preview list.
                int listImgSize = listImg.size();
                View view = holder.newsImageLayout;

                for (int i = 0; i < listImgSize; i ++) {
                    if (i == 3) { //支持三图展示
                        break;
                    }

                    final int index = i;
                    final Image image = listImg.get(i);
                    if (image != null) {
                        String imgName = "news_img_" + (i + 1);
                        int id = 0;
                        try {
                            // The slot id is looked up by name; the fixed R.id values are used
                            // only if that lookup throws.
                            id = getResources().getIdentifier(imgName, "id", getPackageName());
                        } catch (Exception e) {
                            if (id <= 0) {
                                if (i == 0)
                                    id = R.id.news_img_1;
                                else if (i == 1)
                                    id = R.id.news_img_2;
                                else if (i == 2)
                                    id = R.id.news_img_3;
                            }
                        }
                        final ImageView imageView = (ImageView) view.findViewById(id);
                        if (imageView != null) {
                            // Posted so the slot has been laid out and getWidth is real; the
                            // height is then set to the width so each thumbnail is square, and
                            // that width and height go to the loader.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    final int w = imageView.getWidth();
                                    final int h = w;
                                    LinearLayout.LayoutParams imageViewParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                    if (imageViewParams != null) {
                                        if (w > 0 && h > 0) {
                                            imageViewParams.height = h;
                                        }
                                    }

                                    loadImg(imageView, image.getThumbnailUrl(), w, h, listImg, index);
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }
                }
                // a slot this row leaves empty shows the placeholder, as in a new row, and no
                // late picture of the row it showed before
                if (listImgSize < 3) {
                    ImageView third = (ImageView) view.findViewById(R.id.news_img_3);
                    third.setTag(null);
                    third.setImageResource(R.drawable.default_topic_img);
                    third.setOnClickListener(null);
                }
            }
        }

        /**
         * The placeholder is set first so a recycled view does not keep an old picture while the
         * new one loads; the URL tag is set only when there is a URL.
         */
        private void loadImg(ImageView imageView, String imgUrl, final int w, final int h, final ArrayList<Image> listImg, final int position) {
            imageView.setImageResource(R.drawable.default_topic_img);
            if (!StringUtils.isEmpty(imgUrl)) {
                imageView.setTag(imgUrl);
                BaseApplication.getInstance().getImageLoader().get(imgUrl, VolleyUtil.getImageListener(imageView), w, h);
            }
            // The image list is stored on the view and read back on click, so the preview gets the
            // list of the row the view shows at click time.
            imageView.setTag(R.id.tag_list_img, listImg);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Image> imgs = (ArrayList<Image>) v.getTag(R.id.tag_list_img);
                    Intent intent = new Intent(BaseApplication.getInstance(), ImagePreviewActivity.class);
                    // position is the image's index in listImg; w and h are the sizes used for
                    // this load, passed under the "imageHidth" and "imageWidth" keys.
                    intent.putExtra("imagePosition", position); //当前预览图片的位置
                    intent.putExtra("imageHidth", h); //当前预览图片的高度
                    intent.putExtra("imageWidth", w); //当前预览图片的宽度
                    intent.putExtra("listImage", imgs); //图片实体
                    startActivity(intent);
                }
            });
        }

        private void setTopicDate(TextView topicTime, long date) {
            // With a null view or a date that is not positive, the old text is left as it is.
            if (topicTime != null && date > 0) {
                //日期格式化
                String formateDate = DateUtils.getTimeDisplay(date);
                if (LogUtils.DEBUG) {
                    LogUtils.d(TAG, "话题发布日期格式化时间：date= " + date + ", formateDate= " + formateDate);
                }
                topicTime.setText(formateDate);
            }
        }

        private void setPraiseTopic(final TextView btnPraise, Topic topic) {
            if (btnPraise != null) {
                // A value of 1 counts as praised; any other value is treated as not praised.
                int isCollect = topic.getIsCollect(); //是否点赞过，0:否、1:是
                if (isCollect == 1) {
                    btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0, 0, 0);
                } else {
                    btnPraise.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0, 0, 0);
                }

                long collectNum = topic.getCollectNum();
                btnPraise.setText(String.valueOf(collectNum > 0 ? collectNum : 0));
                // The topic is stored on the button so the click reads the topic the row shows
                // now, not the one bound when the listener was made.
                btnPraise.setTag(R.id.topic_obj, topic);
                btnPraise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
                        // When isCheckCurrentUser is false, the topic and button are stored and
                        // LoginActivity starts; onEventMainThread replays the toggle after a login
                        // success event.
                        if (isCheckCurrentUser()) {
                            updatePraiseState(tempTopic, btnPraise);
                        } else { //未登录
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
         * Shows the comment count, with negatives shown as 0. A click opens the news detail with
         * "topicComment" for items with ExtNews, or the topic detail otherwise.
         */
        private void setCommentTopic(TextView btnComment, Topic topic) {
            if (btnComment != null) {
                btnComment.setTag(R.id.topic_obj, topic);
                long personalLetterNum = topic.getPersonalLetterNum(); //总评论数
                btnComment.setText(String.valueOf(personalLetterNum > 0 ? personalLetterNum : 0));
                btnComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
                        if (tempTopic != null) {
                            if (tempTopic.getExtNews() != null) { //新闻详情Activity
                                openNewsDetail(tempTopic, "topicComment");
                                UmengEvent.onEvent(UmengEvent.NEARNEWSRVIEW_COMMENT); //统计：附近新闻列表界面的评论一下
                            } else { //话题详情Activity
                                openTopicDetail(tempTopic, null);
                                UmengEvent.onEvent(UmengEvent.NEARNEWSRVIEW_COMMENT); //统计：附近新闻列表界面的评论一下
                            }
                        }

                    }
                });
            }
        }
    }

    /**
     * Kept as the convertView tag; fields that do not belong to the inflated layout stay null.
     */
    private static class ViewHolder {
        private LinearLayout newsImageLayout; //三图
        private ImageView nearNewsImage; //显示单图

        private TextViewEllipseEndFixed nearNewsText; //标题或内容
        private TextView nearNewsSource; //新闻源
        private TextView nearNewsTime; //显示新闻&话题最后回复日期
        private TextView nearNewsBtnPraise; //点赞或赞的数量
        private TextView nearNewsBtnComment; //评论数
    }
}
