/*
 * Shows one topic with its comment thread and lets the user comment by text, voice or picture, and
 * like, share, report or delete. A topic passed in the intent is drawn into a list header at once.
 * loadData then fetches the topic and its first page of comments, and onSuccess rebinds the header
 * and fills TopicDetailAdapter. Every network call reports back through the ResponeCallBack
 * methods, which switch on the request name and close the loading dialog. Actions that need a
 * signed-in user park their work in loginType, mTempTopic or mTempRequest and resume it when
 * EventLoginSuccess arrives on the event bus, which also delivers voice recording status and
 * results.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.app.ui.adapter.TopicDetailAdapter;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.CusTextView;
import com.app.widget.InsertPictureDialog;
import com.app.widget.NotificationDialog;
import com.app.widget.RecordVoiceDialog;
import com.app.widget.Toast;

import java.util.ArrayList;

/**
 * Extends MediaPlayerActivity and serves two roles: the single ResponeCallBack for all its
 * requests, and the click listener for the voice toggle, picture and send buttons in the bottom
 * bar.
 */
public class TopicDetailActivity extends MediaPlayerActivity implements ResponeCallBack, View.OnClickListener {

    private ListView mListView;
    // /////////////////////////底部布局//////////
    private EditText editText;
    private ImageView voiceIView; // 语音图片
    private Button voiceHintBtn; // 按住说话布局
    private ImageView addImgView; // 添加图片按钮
    private TextView sendView; // 发送按钮
    private RecordVoiceDialog voiceDialog; // 语音弹窗
    // /////////////////////////底部布局//////////


    private int pageNum = 1;
    private static final int pageSize = 20;
    
    /**
     * Width available to a single topic image: the screen width minus the list padding on both
     * sides, computed once in onCreate.
     */
    private int defaultImgWidth = 0;
    /**
     * Flips on each tap of the voice icon in onClick; the text-field touch, reply, send and
     * recording paths set it back to true, so the next tap on the icon opens voice mode.
     */
    private boolean isShowVoice = true;     //True 显示软键盘，False 显示语音
    private Topic mTempTopic = null;        //点赞临时话题Topic
    /**
     * Any value other than the three listed makes the login handler open the user the adapter
     * stored as clicked.
     */
    private int loginType = 0;              //登录成功后的操作类型 1:点赞 2：发消息 3:点击头像
    /**
     * Set by bindHeadView whenever it gets a non-null topic; while it is null, loadData falls back
     * to the topicId extra and onSuccess retitles the action bar.
     */
    private Topic mTopic;
    private TopicDetailAdapter mAdapter;
    private TextView mTopicBtnDelView;//删除按钮
    private TextView mTopicBtnPraiseView;//点赞按钮
    private TextView mTopicBtnReportView;//举报按钮
    private TextView mTopicBtnShareView;//分享按钮

    private ImageView mTopicUserImageView;
    private TextView mTopicUserNameView;
    private TextView mTopicTimeView;

    private LinearLayout mTopicExpandView;
    private CusTextView mTopicContentView;//内容

    /**
     * Comment whose deletion was confirmed, kept so the deleteComment success branch knows which
     * item to remove from the adapter.
     */
    private TopicChatItem mDelTopicChatItem = null;
    /**
     * Holds a text or voice comment built while signed out; EventLoginSuccess sends it, and a
     * successful comment response clears it.
     */
    private CommentTopicChatItemRequest mTempRequest = null;   //临时发送消息内容
    private String toName = null;
    /**
     * True when the screen was opened with from=topicComment and the window was told to show the
     * keyboard; the first send switches the window back to hidden and clears this flag.
     */
    private boolean isAutoSoftInput = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_detail_list_view_layout);
        // The topic extra may be absent; initActionBar and bindHeadView both accept null, and the
        // header then stays empty until loadData returns.
        Topic topic = (Topic) getIntent().getSerializableExtra("topic");
        this.initActionBar(topic);
        
        UmengEvent.onEvent(UmengEvent.TOPICVIEW_VIEW);
        
        mListView = (ListView) findViewById(R.id.topic_detail_list_view);
        
        // Example: a screen width of 1080 px and a padding dimension of 24 px give 1080 - 48 =
        // 1032 px for single images.
        int screenW = BasePreferences.getInstance().getScreenWidth();
        float totalPadding = getResources().getDimension(R.dimen.topic_detail_list_view_padding) * 2;
        defaultImgWidth = Math.round(screenW - totalPadding);
        
        // The header views must exist before bindHeadView fills them, and the header is added to
        // the list before setAdapter, which older ListView versions require.
        this.initHeadView();
        this.bindHeadView(topic);
        
        mAdapter = new TopicDetailAdapter(this);
        mListView.setAdapter(mAdapter);
        this.loadData();

        // Registers with the event bus here, so recording and login events arrive only once the
        // bottom bar views exist.
        this.initBottomLayout();
    }

    /**
     * Titles the bar with the topic address and falls back to a fixed title when the topic or its
     * address is missing; onSuccess calls it again when the screen was opened by id only.
     */
    private void initActionBar(Topic topic) {
    	String address = null;
    	if(topic != null){
    		address = topic.getAddress();
    	}
    	

        ActionBarFragment actionBarFragment = (ActionBarFragment) getSupportFragmentManager().findFragmentById(
                R.id.topic_detail_action_bar_fragment);
        if (!StringUtils.isEmpty(address)) {
            actionBarFragment.setTitleName(address);
        }else{
            actionBarFragment.setTitleName("话题详情");
        }
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before finishing; a successful topic delete in onSuccess also leaves
        // through here.
        if (editText != null) {
            Tools.hideSystemSoftInputKeyboard(editText);
        }
        finish();
    }

    /**
     * Inflates the topic header once and keeps its views; bindHeadView refills the same views on
     * every rebind.
     */
    private void initHeadView() {
        View viewHeader = this.getLayoutInflater().inflate(R.layout.topic_details_top_layout, null);
        mTopicUserImageView = (ImageView) viewHeader.findViewById(R.id.topic_detail_user_head_img);

        mTopicContentView = (CusTextView) viewHeader.findViewById(R.id.topic_detail_content);

        mTopicExpandView = (LinearLayout) viewHeader.findViewById(R.id.topic_detail_expand);
        mTopicUserNameView = (TextView) viewHeader.findViewById(R.id.topic_detail_user_name);
        mTopicTimeView = (TextView) viewHeader.findViewById(R.id.topic_detail_time);
        mTopicBtnPraiseView = (TextView) viewHeader.findViewById(R.id.topic_detail_btn_praise);
        mTopicBtnShareView = (TextView) viewHeader.findViewById(R.id.topic_detail_btn_share);

        mTopicBtnDelView = (TextView) viewHeader.findViewById(R.id.topic_detail_del);

        mTopicBtnReportView = (TextView) viewHeader.findViewById(R.id.topic_detail_report);
        mListView.addHeaderView(viewHeader);
        // No divider is drawn between the header and the first comment row.
        mListView.setHeaderDividersEnabled(false);
    }
    
    private void initBottomLayout(){
        // Pairs with the unregister in onDestroy; the onEventMainThread methods below are the
        // subscribers.
        EventBusHelper.getDefault().register(this);  
        voiceIView = (ImageView) findViewById(R.id.voice_img);//用来切换文字和语音
        voiceIView.setOnClickListener(this);
        voiceHintBtn = (Button) findViewById(R.id.voice_hint_btn);//按住说话按钮
        voiceHintBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The record dialog is created lazily on the first touch and then reused for later
                // touches.
                if (voiceDialog == null) {
                    voiceDialog = new RecordVoiceDialog(TopicDetailActivity.this);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    User user = BaseApplication.getInstance().getCurrentUser();
                    if (user != null) {
                        // The key passed to show is the user id joined to the current millisecond
                        // time, or a nologin prefix with the time when nobody is signed in.
                        voiceDialog.show(user.getId() + "_" + System.currentTimeMillis());
                    } else {
                        voiceDialog.show("nologin_" + System.currentTimeMillis());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Lifting the finger closes the dialog only if it is still open.
                    if (voiceDialog.isShowing()) {
                        voiceDialog.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so the button still runs its own
                // touch handling.
                return false;
            }
        });

        editText = (EditText) findViewById(R.id.edit_text);//输入框
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-up the bar switches to text mode and opens the keyboard; returning
                // false lets the EditText still take focus and place the cursor.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    //语音
                    voiceIView.setImageResource(R.drawable.btn_voice_selector);
                    voiceHintBtn.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    isShowVoice = true;
                    //键盘
                    Tools.showSystemSoftInputKeyboard(editText);
                }
                return false;
            }
        });
        
        String from = this.getIntent().getStringExtra("from");
        // When opened for commenting, the window shows the keyboard, resizes around it, and gives
        // the field focus.
        if("topicComment".equals(from)){
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        	editText.requestFocus();
        	isAutoSoftInput = true;
        }
        

        addImgView = (ImageView) findViewById(R.id.add_img);//添加图片
        addImgView.setOnClickListener(this);

        sendView = (TextView) findViewById(R.id.send_btn);//发送
        // The send button starts disabled; the TextWatcher below enables and shows it once the
        // field holds text.
        sendView.setEnabled(false);
        sendView.setOnClickListener(this);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (LogUtils.DEBUG) {
                    LogUtils.e("setOnEditorActionListener 点击键盘发送actionId "
                            + actionId + ",  event " + (event != null ? event.getKeyCode() : "null"));
                }
                // Any one of three conditions sends: one editor action id, or a key event with
                // either of two key codes. The keyboard is hidden first, then performClick routes
                // into onClick as a real tap would; returning false keeps the editor's own
                // handling.
                if ((actionId == 3) || (event != null) && (event.getKeyCode() == 66)
                        || (event != null) && (event.getKeyCode() == 23)) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
                            "input_method");
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    sendView.performClick();
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field disables and hides send, and any character shows it, so the
                // button tracks the text on every change.
                if ((s == null) || (s.length() <= 0)) {
                    sendView.setEnabled(false);
                    sendView.setVisibility(View.GONE);
                } else {
                    sendView.setEnabled(true);
                    sendView.setVisibility(View.VISIBLE);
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
     * Requests the comment page for the bound topic, or for the topicId extra (default 0) when
     * nothing is bound yet; the result comes back in onSuccess under getTopicChat.
     */
    private void loadData() {
        long topicId = 0;
        if(mTopic == null){
            topicId = this.getIntent().getLongExtra("topicId", 0);
        }else{
            topicId = mTopic.getId();
        }
        GetTopicChatRequest request = new GetTopicChatRequest(topicId, pageNum, pageSize);
        RequestApiData.getInstance().getTopicChat(request, GetTopicChatResponse.class, this);
    }

    @Override
    public void onResponeStart(String requestUrl) {
        // Shows the loading dialog for the named requests. collectTopic has no branch, so a like
        // shows none, though onSuccess and onFailure still call dismissLoadingDialog for it.
        if("getTopicChat".equals(requestUrl)){
            this.showLoadingDialog("正在加载");
        }else if("commentTopicChatItem".equals(requestUrl)){
            this.showLoadingDialog("正在加载");
        } else if("deleteTopic".equals(requestUrl)){
            this.showLoadingDialog("正在删除");
        } else if("userReport".equals(requestUrl)){
            this.showLoadingDialog("正在加载");
        } else if("deleteComment".equals(requestUrl)){
            this.showLoadingDialog("正在删除评论");
        }
    }

    @Override
    public void onLoading(String requestUrl, long count, long current) {
    }

    @Override
    public void onSuccess(String requestUrl, Object response) {
        if("getTopicChat".equals(requestUrl)){
            if(response instanceof GetTopicChatResponse){
                GetTopicChatResponse respones = (GetTopicChatResponse)response;
                Topic topic = respones.getTopic();
                // mTopic is still null only when the intent carried no topic, so the title is
                // taken from the loaded topic's address just this once.
                if(mTopic == null){
                    this.initActionBar(topic);
                }
                this.bindHeadView(topic);
                
                if(mAdapter != null){
                    // The adapter's data is replaced with the fetched comments; the header was
                    // rebound from the fresh topic just above.
                    mAdapter.setData(respones.getListTopicChatItem());
                    mAdapter.notifyDataSetChanged();
                }
            }
        }else if("commentTopicChatItem".equals(requestUrl)){
            if(response instanceof CommentTopicChatItemResponse){
                CommentTopicChatItemResponse respones = (CommentTopicChatItemResponse)response;
                Tools.hideSystemSoftInputKeyboard(editText);
                // State 1 is the success case checked by every response here; any other state only
                // hides the keyboard and keeps the typed text and reply target.
                if(respones.getState() == 1){
                    if(editText != null){
                        editText.setText("");
                    }
                    if(sendView != null){
                        sendView.setEnabled(false);
                    }
                    // Any comment parked for after login is dropped once a comment succeeds.
                    if(mTempRequest != null){
                        mTempRequest = null;
                    }
                    if(mAdapter != null){
                        mAdapter.addTopicChatItem(respones.getTopicChatItem());
                    	if(mListView != null){
                    		// The scroll is posted so it runs after the list takes in the new
                    		// item; getCount includes the header row, so count - 1 is the last
                    		// row.
                    		mListView.post(new Runnable(){
    		                    @Override
    		                    public void run() {
    		                    	int num = mListView.getCount();
        	                        mListView.setSelection(num - 1);
    		                    }
                    		});
                    	}
                    }
                    // The reply target ends with the first successful comment, so later comments
                    // go out without the @ prefix.
                    toName = null;
                }
            }
        }else if("collectTopic".equals(requestUrl)){
            if(response instanceof CollectTopicResponse){
                // Only clears the parked topic; the praise icon and count were already changed
                // before the request went out.
                if(mTempTopic != null){
                    mTempTopic = null;
                }
                
            }
        }else if("deleteTopic".equals(requestUrl)){
            if(response instanceof DeleteTopicResponse){
                DeleteTopicResponse respones = (DeleteTopicResponse)response;
                if(respones.getState() == 1){
                    // Other screens are told to refresh at once; the second event is posted 500 ms
                    // later through a Handler on the current thread's looper, after this screen
                    // has started finishing.
                    EventBusHelper.getDefault().post(new EventRefreshNearTopic());
                    
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {  
                          
                        @Override  
                        public void run() {  
                            //通知个人中心话题已删除
                            EventBusHelper.getDefault().post(new EventDelMyTopic());
                        }  
                    }, 500); 
                    
                    onBackPressed();
                    Tools.showToast("删除成功");
                }else{
                    Tools.showToast("删除失败");
                }
            }
        }else if("userReport".equals(requestUrl)){
            if(response instanceof UserReportResponse){
                UserReportResponse respones = (UserReportResponse)response;
                if(respones.getState() == 1){
                    Tools.showToast("举报成功");
                }else{
                    Tools.showToast("举报失败");
                }
            }
        }else if("deleteComment".equals(requestUrl)){
            if(response instanceof DeleteCommentResponse){
                DeleteCommentResponse respones = (DeleteCommentResponse)response;
                if(respones.getState() == 1){
                    if(mAdapter != null){
                        // Removes the item that showDelCommentDialog saved when the delete was
                        // confirmed.
                        mAdapter.delTopicChatItem(mDelTopicChatItem);
                    }
                    Tools.showToast("删除评论成功");
                }else{
                    Tools.showToast("删除评论失败");
                }
            }
        }
        // Closes the dialog for every request name, including collectTopic, which opened none.
        this.dismissLoadingDialog();
    }

    @Override
    public void onFailure(String requestUrl, Throwable t, int errorNo, String strMsg) {
        // Shows the given message and closes the dialog; pending state such as mTempRequest,
        // mTempTopic or toName is left as it was.
        Tools.showToast(strMsg);
        this.dismissLoadingDialog();
    }
    
    /**
     * Fills the header from t and stores it in mTopic; a null topic changes nothing. Listeners
     * capture t, so each rebind replaces them with ones bound to the newest topic.
     */
    private void bindHeadView(Topic t){
        if(t != null){
            mTopic = t;
            //内容
            String content = t.getDesc();
            if(!StringUtils.isEmpty(content)){
                mTopicContentView.setText(content);
                mTopicContentView.setVisibility(View.VISIBLE);
                // The content view's report callback opens ReportActivity with reportType 1, the
                // topic id and the author's nickname, the same extras the report button sends.
                mTopicContentView.setOnClickReportListener(new CusTextView.IOnClickReport() {
                    @Override
                    public void onReport(View v) {
                        Intent intent = new Intent(mContext, ReportActivity.class);
                        intent.putExtra("reportId", t.getId());
                        intent.putExtra("reportType", 1);
                        User user = t.getUser();
                        if(user != null){
                            intent.putExtra("reportName", user.getNickName());
                        }
                        startActivity(intent);
                        UmengEvent.onEvent(UmengEvent.TOPICVIEW_REPORT);
                    }
                });
            }else{
                mTopicContentView.setVisibility(View.GONE);
            }
            
            // Category 2 topics get the news icon, but if the user has an icon, it is replaced
            // below by the default image and then by the loaded one.
            if(mTopic.getCategoryId() == 2){
                mTopicUserImageView.setImageResource(R.drawable.news_icon);
            }
            
            //头像+Name+点赞+分享
            User user = t.getUser();
            if (user != null) {
                Image icon = user.getIcon();
                if (icon != null) {
                    String userHeadUrl = icon.getThumbnailUrl();
                    // The placeholder is set first, then the URL is stored as the view's tag and
                    // the loader is asked for the image at the view's layout size.
                    mTopicUserImageView.setImageResource(R.drawable.user_icon_default);
                    int width = mTopicUserImageView.getLayoutParams().width;
                    int height = mTopicUserImageView.getLayoutParams().height;
                    mTopicUserImageView.setTag(userHeadUrl);
                    if (!StringUtils.isEmpty(userHeadUrl)) {
                        BaseApplication.getInstance().getImageLoader().get(userHeadUrl, VolleyUtil.getImageListener(mTopicUserImageView), width, height, true);
                    }
                    // Tapping the avatar delegates to the name view, which has a handler only when
                    // the nickname is not empty.
                    mTopicUserImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTopicUserNameView.performClick();
                        }
                    });
                }

                String name = user.getNickName();
                if (!StringUtils.isEmpty(name)) {
                    mTopicUserNameView.setText(name);
                    mTopicUserNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //点击头像
                            if(isCheckCurrentUser()){
                                startMessageContent(user);
                            }else{
                            	// Signed out: the screen remembers that the avatar was tapped and
                            	// opens login; EventLoginSuccess then opens the author from
                            	// mTopic.
                            	loginType = 3;
                                Intent in = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                                startActivity(in);
                            }
                        }
                    });
                }
            }

            long date = t.getDate();
            // A date of zero or less leaves the time view with whatever text it already had.
            if (date > 0) {
                String formateDate = DateUtils.getTimeDisplay(date);
                mTopicTimeView.setText(formateDate);
            }
            
            //点赞
            updatePraiseView(t);
            // The topic is tagged on the view so the click handler reads the same object that
            // updatePraiseState changes.
            mTopicBtnPraiseView.setTag(R.id.topic_obj, t);
            mTopicBtnPraiseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Topic tempTopic = (Topic) v.getTag(R.id.topic_obj);
                    if(isCheckCurrentUser()){
                        updatePraiseState(tempTopic, mTopicBtnPraiseView);
                    }else{
                        loginType = 1;
                        // Signed out: the topic is parked and the like is applied in the
                        // EventLoginSuccess handler.
                        mTempTopic = tempTopic;
                        Intent in = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                        startActivity(in);// 由于登录请求所以登录成功后自己发起请求刷新数据
                    }
                }
            });
            
            //删除、举报
            if (mTopicBtnDelView != null && t.getIsSelfRelease() == 1) {
                // Any topic whose isSelfRelease is not 1 gets the report button in the branch
                // below instead.
                mTopicBtnDelView.setVisibility(View.VISIBLE);//自己发布的话题显示删除
                mTopicBtnDelView.setTag(R.id.topic_obj, t);
                mTopicBtnDelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Topic taggedTopic = (Topic) v.getTag(R.id.topic_obj);
                        if (taggedTopic != null) {
                            long topicId = taggedTopic.getId();
                            showDelDialog(topicId);
                        }
                    }
                });
            } else if(mTopicBtnReportView != null){
                mTopicBtnReportView.setVisibility(View.VISIBLE);
                mTopicBtnReportView.setTag(R.id.topic_obj, t);
                mTopicBtnReportView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Topic taggedTopic = (Topic) v.getTag(R.id.topic_obj);
                        if (taggedTopic != null) {
                            //举报
                            Intent intent = new Intent(mContext, ReportActivity.class);
                            intent.putExtra("reportId", taggedTopic.getId());
                            intent.putExtra("reportType", 1);
                            User user = taggedTopic.getUser();
                            if(user != null){
                                intent.putExtra("reportName", user.getNickName());
                            }
                            startActivity(intent);
                        }
                    }
                });
            }
            
            // Clears and rebuilds the image area on every bind, so a refresh does not stack
            // duplicate images.
            this.setTopicExpand(mTopicExpandView, t);//图片
            
            mTopicBtnShareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(t != null){
                        share(t);
                        UmengEvent.onEvent(UmengEvent.TOPICVIEW_SHARE);
                    }
                }
            });
        }
    }
    
    /**
     * Asks for confirmation with two buttons; position 1 is the second, confirming button. Only
     * that button sends deleteTopic, whose result is handled in onSuccess, and either button
     * closes the dialog.
     */
    private void showDelDialog(final long topicId){
        DialogModel notification = new DialogModel();
        notification.setNotifTitle("提示");
        notification.setNotifMessage("确定删除吗？");
        ArrayList<String> listButtonText = new ArrayList<String>();
        listButtonText.add("取消");
        listButtonText.add("确定");
        notification.setListButtonText(listButtonText);
        showNotificationDialog(notification, new NotificationDialog.IOnClikDialogButtonListener() {

            @Override
            public void onCancel(NotificationDialog notificationDialog) {
                notificationDialog.dismiss();
            }

            @Override
            public void OnClick(NotificationDialog notificationDialog, DialogModel notification, View button,
                    int position) {
                if (position == 1) {
                    DeleteTopicRequest request = new DeleteTopicRequest(topicId);
                    RequestApiData.getInstance().deleteTopic(request, DeleteTopicResponse.class, TopicDetailActivity.this);
                    UmengEvent.onEvent(UmengEvent.TOPICVIEW_DELETE);
                }
                notificationDialog.dismiss();
            }
        });
    }
    
    /**
     * Same confirmation as showDelDialog, with notifType set to 1 on the model.
     */
    private void showDelCommentDialog(final TopicChatItem t){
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
            public void onCancel(NotificationDialog notificationDialog) {
                notificationDialog.dismiss();
            }

            @Override
            public void OnClick(NotificationDialog notificationDialog, DialogModel notification, View button,
                    int position) {
                if (position == 1) {
                    // Saved before the request so the deleteComment success branch can remove this
                    // exact item.
                    mDelTopicChatItem = t;
                    DeleteCommentRequest request = new DeleteCommentRequest(t.getId());
                    RequestApiData.getInstance().deleteComment(request, DeleteCommentResponse.class, TopicDetailActivity.this);
                }
                notificationDialog.dismiss();
            }
        });
    }
    
    /**
     * Old children are removed first; t must be non-null, which bindHeadView guarantees before
     * calling.
     */
    private void setTopicExpand(LinearLayout expandLayout, Topic t) {
        if (expandLayout != null) {
            if (expandLayout.getChildCount() > 0) {
                expandLayout.removeAllViews();
            }
            ArrayList<Image> listImg = t.getListImage();
            this.bindTopicImg(expandLayout, listImg);
        }
    }
    
    /**
     * A null list adds nothing. Exactly one image uses the single-image layout; any other size,
     * zero included, uses the grid layout. The area is made visible once it holds a child.
     */
    private void bindTopicImg(final LinearLayout expandLayout, final ArrayList<Image> listImg){
        if(listImg != null){
            int size = listImg.size();
            
            if(size == 1){
                final Image image = listImg.get(0);
                if(image != null){
                    View item = View.inflate(mContext, R.layout.near_topic_expand_item1, null);
                    ImageView imageView = (ImageView)item.findViewById(R.id.topic_img_0);
                    if(imageView != null){
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                        if(params != null){
                            // Integer division rounds the width down to a multiple of 10 and sets
                            // the height to seven tenths of it: for 1032 px, 103 * 10 = 1030 wide
                            // and 103 * 7 = 721 high.
                            params.width =  defaultImgWidth / 10 * 10;
                            params.height =  defaultImgWidth / 10 * 7;
                            imageView.setLayoutParams(params);
                        }

                        // The loader is asked for defaultImgWidth on both sides, not the 10:7 box
                        // set above.
                        loadImg(imageView, image.getImageUrl(), defaultImgWidth, defaultImgWidth, listImg, 0);
                        
                        expandLayout.addView(item);
                    }
                }
            }else{
                //多张图片View
                final View viewGroup = View.inflate(mContext, R.layout.near_topic_expand_item2, null);
                for(int i = 0; i < size; i++){
                    Image image = listImg.get(i);
                    if(image != null){
                        // Grid slots are named topic_img_1 to topic_img_9, so list index i maps to
                        // the id topic_img_(i+1); for example, index 0 maps to topic_img_1.
                        String imageViewIdName = "topic_img_" + (i + 1);
                        int imageViewId = 0;
                        try {
                            imageViewId = this.getResources().getIdentifier(imageViewIdName, "id", this.getPackageName());
                        } catch (Exception e) {
                            // If the lookup throws, the slot for indices 0 to 8 is taken from the
                            // generated R ids instead.
                            if (imageViewId <= 0) {
                                if (i == 0) {
                                    imageViewId = R.id.topic_img_1;
                                } else if (i == 1) {
                                    imageViewId = R.id.topic_img_2;
                                } else if (i == 2) {
                                    imageViewId = R.id.topic_img_3;
                                } else if (i == 3) {
                                    imageViewId = R.id.topic_img_4;
                                } else if (i == 4) {
                                    imageViewId = R.id.topic_img_5;
                                } else if (i == 5) {
                                    imageViewId = R.id.topic_img_6;
                                } else if (i == 6) {
                                    imageViewId = R.id.topic_img_7;
                                } else if (i == 7) {
                                    imageViewId = R.id.topic_img_8;
                                } else if (i == 8) {
                                    imageViewId = R.id.topic_img_9;
                                }
                            }
                        }
                        
                        final ImageView imageView = (ImageView)viewGroup.findViewById(imageViewId);
                        if(imageView != null){
                            final int index = i;
                            // Indices 3 and 6 start the second and third rows, so a row layout is
                            // revealed only when the list reaches it: four images show two rows,
                            // seven show three.
                            if (index == 3) {
                                viewGroup.findViewById(R.id.topic_img_line_2_layout).setVisibility(View.VISIBLE);
                            } else if (index == 6) {
                                viewGroup.findViewById(R.id.topic_img_line_3_layout).setVisibility(View.VISIBLE);
                            }

                            // Posted so it runs after layout, when getWidth is real. The height is
                            // set equal to the width to make a square, so a 300 px slot becomes
                            // 300 px high; a width of 0 leaves the size alone and the loader gets
                            // 0 by 0.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    int width = imageView.getWidth();
                                    int height = width;
                                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                                    if(params != null && width > 0 && height > 0){
                                        params.height = height;
                                        imageView.setLayoutParams(params);
                                    }
                                    // The grid loads thumbnail URLs, while the single-image layout
                                    // loads the full image URL.
                                    loadImg(imageView, image.getThumbnailUrl(), width, height, listImg, index);
                                    
                                    imageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                    
                }
                expandLayout.addView(viewGroup);
            }
            
            if(expandLayout.getChildCount() > 0){
                expandLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Shows the placeholder and starts a load only for a non-empty URL. It then tags the whole
     * list on the view, so a tap opens ImagePreviewActivity at this image's position with the
     * requested size.
     */
    private void loadImg(ImageView imageView, String imageUrl, int width, int height, ArrayList<Image> listImg, final int position){
        imageView.setImageResource(R.drawable.default_topic_img);
        if (!StringUtils.isEmpty(imageUrl)) {
            imageView.setTag(imageUrl);
            BaseApplication.getInstance().getImageLoader().get(imageUrl, VolleyUtil.getImageListener(imageView), width, height);
        }
        imageView.setTag(R.id.tag_list_img, listImg);
        // 点击图片放大浏览
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> imgs = (ArrayList<Image>) v.getTag(R.id.tag_list_img);
                Intent intent = new Intent(BaseApplication.getInstance(), ImagePreviewActivity.class);
                intent.putExtra("imagePosition", position);
                intent.putExtra("imageHidth", height);
                intent.putExtra("imageWidth", width);
                intent.putExtra("listImage", imgs);
                startActivity(intent);
            }
        });
    }
    
    //更新点赞状态icon图片
    private void updatePraiseView(Topic t){
        // isCollect 1 selects the filled icon; the count shown is clamped at 0, so a negative
        // collectNum displays 0.
        if (t.getIsCollect() == 1) {
            mTopicBtnPraiseView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise_fs, 0, 0, 0);//实心图片
        } else {
            mTopicBtnPraiseView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_praise, 0, 0, 0);//空心图片
        }
        long clickNum = t.getCollectNum();
        mTopicBtnPraiseView.setText(String.valueOf((clickNum > 0) ? clickNum : 0));
    }
    

    @Override
    public void onClick(View v) {
        // The voice icon switches between the two input modes according to isShowVoice, which is
        // flipped after either branch.
        if (v.getId() == R.id.voice_img) {
            if (isShowVoice) {
                //语音按钮
                voiceIView.setImageResource(R.drawable.btn_soft_selector);
                voiceHintBtn.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                // Voice mode hides and disables send, since there is no typed text to post.
                sendView.setEnabled(false);
                sendView.setVisibility(View.GONE);
                Tools.hideSystemSoftInputKeyboard(editText);
            } else {
                //键盘
                voiceIView.setImageResource(R.drawable.btn_voice_selector);
                voiceHintBtn.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                String temp = editText.getText().toString();
                // Back in text mode, send reappears only if the field still holds text from
                // before.
                if(!StringUtils.isEmpty(temp)){
                    sendView.setEnabled(true);
                    sendView.setVisibility(View.VISIBLE);
                } else {
                    sendView.setEnabled(false);
                    sendView.setVisibility(View.GONE);
                }
                
                Tools.showSystemSoftInputKeyboard(editText);
            }
            isShowVoice = !isShowVoice;
        } else if (v.getId() == R.id.edit_text) {
            //语音
            voiceIView.setImageResource(R.drawable.btn_voice_selector);
            voiceHintBtn.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            isShowVoice = true;
            //键盘
            Tools.showSystemSoftInputKeyboard(editText);
        } else if (v.getId() == R.id.send_btn) {//发送文字
            // Send hides itself and restores text mode before reading the field, so the bar looks
            // the same whether or not anything is sent.
            voiceIView.setImageResource(R.drawable.btn_voice_selector);
            voiceHintBtn.setVisibility(View.GONE);
            if (editText != null) {
                editText.setVisibility(View.VISIBLE);
            }
            sendView.setVisibility(View.GONE);
            if (editText == null) {
                if (LogUtils.DEBUG) {
                    LogUtils.e("发送输入框mInputEdittext为空了！！！");
                }
            } else {
                String content = editText.getText().toString();
                if (StringUtils.isEmpty(content)) {//输入框为空
                    Tools.showToast("请输入消息内容");
                } else if (mTopic != null) {
                    // 防止两秒内重复点击
                    if(!Tools.isFastDoubleClick(2000)){
                        
                        // Built only when a topic is bound and the tap is not a repeat; with no
                        // topic, nothing is sent and the text stays. Type 1 carries the text, type
                        // 2 a voice file, and type 3 a picture path in this class.
                        CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(mTopic.getId(), 1,
                                content, 0, "", "");
                        
                        // Signed in: posts now. Signed out: the request is parked with loginType 2
                        // and login opens, and EventLoginSuccess sends it.
                        if(isCheckCurrentUser()){
                            this.sendMsg(request);
                            UmengEvent.onEvent(UmengEvent.TOPICVIEW_SEND_TEXT);
                        }else{
                            loginType = 2;
                            mTempRequest = request;
                            Intent in = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                            startActivity(in);// 由于登录请求所以登录成功后自己发起请求刷新数据
                        }
                        
                        isShowVoice = true;

                        // After the first send on a screen opened for commenting, the window drops
                        // its show-keyboard state so the keyboard is not forced open again.
                        if(isAutoSoftInput){
                        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        	editText.requestFocus();
                        	isAutoSoftInput = false;
                        }
                        Tools.hideSystemSoftInputKeyboard(editText);
                    }
                }
            }
        } else if (v.getId() == R.id.topic_comment_del) {
            // Comment rows carry their TopicChatItem under tag_obj; any other tag is ignored.
            Object tag = v.getTag(R.id.tag_obj);
            if(tag instanceof TopicChatItem){
                TopicChatItem t = (TopicChatItem)tag;
                showDelCommentDialog(t);
            }
        } else if (v.getId() == R.id.topic_comment_reply) {
            Object tag = v.getTag(R.id.tag_obj);
            if(tag instanceof TopicChatItem){
                TopicChatItem t = (TopicChatItem)tag;
                User user = t.getUser();
                if(user != null){
                    //回复
                    toName = "@" + user.getName() + " ";
                    editText.setHint(toName);
                    
                    voiceIView.setImageResource(R.drawable.btn_voice_selector);
                    voiceHintBtn.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    String temp = editText.getText().toString();
                    // Unlike the voice toggle, this path only enables or disables send and leaves
                    // its visibility to the TextWatcher.
                    if(!StringUtils.isEmpty(temp)){
                        sendView.setEnabled(true);
                    } else {
                        sendView.setEnabled(false);
                    }
                    Tools.showSystemSoftInputKeyboard(editText);
                    // The text field shows, so the next tap on the voice icon switches to voice.
                    isShowVoice = true;
                }
            }
        } else if (v.getId() == R.id.topic_comment_text) {//评论内容
            Object tag = v.getTag(R.id.tag_obj);
            if(tag instanceof TopicChatItem){
                TopicChatItem t = (TopicChatItem)tag;
                // Only comments with a detail item can be reported. The report uses type 2, the
                // comment id and user.getName, where the topic report uses the nickname.
                TopicChatDetailItem temp = t.getTopicChatDetailItem();
                if(temp != null){
                    Intent intent = new Intent(mContext, ReportActivity.class);
                    intent.putExtra("reportId", t.getId());
                    intent.putExtra("reportType", 2);
                    User user = t.getUser();
                    if(user != null){
                        intent.putExtra("reportName", user.getName());
                    }
                    startActivity(intent);
                }
            }
        } else if (v.getId() == R.id.add_img) {//发送图片
            // Both callbacks post a type 3 comment with the picture path as the last argument; the
            // list callback sends only the first path and ignores an empty list.
            this.showInsertPictureDialog(1, new InsertPictureDialog.InsertionPictureOnFinishListener() {
                @Override
                public void onAddImageFinish(String absolutePath, Bitmap mResizeBitmap) {
                    CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(mTopic.getId(), 3,
                            "", 0, "", absolutePath);
                    sendMsg(request);
                    UmengEvent.onEvent(UmengEvent.TOPICVIEW_SEND_IMAGE);
                    
                }
                
                @Override
                public void onAddImageFinish(ArrayList<String> imgPaths) {
                    if (imgPaths != null && imgPaths.size() > 0) {
                        String path = imgPaths.get(0);

                        CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(mTopic.getId(), 3,
                                "", 0, "", path);
                        sendMsg(request);
                        UmengEvent.onEvent(UmengEvent.TOPICVIEW_SEND_IMAGE);
                    }
                }
            });
        }
    }
    
    private void sendMsg(CommentTopicChatItemRequest request){
        
        if(!StringUtils.isEmpty(toName) && request != null){// 回复时在内容前加上@对方名字
            request.setDesc(toName + request.getDesc());
        }
        
        RequestApiData.getInstance().commentTopicChatItem(request, CommentTopicChatItemResponse.class, this);
    }
    
    /**
     * One toast, created on first use and then updated in place, for recording messages.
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
     * Receives recording status from the event bus and shows its message centered on screen.
     */
    public void onEventMainThread(EventRecordStatus event) {
        if (event != null) {
            noticeAudioMsg(event.msg);
        }
    }
    
    /**
     * A finished recording becomes a type 2 comment with its length and file path, or is parked
     * for after login. When event.auto is set, the dialog is closed here, since the touch handler
     * closes it only on finger-up.
     */
    public void onEventMainThread(EventRecordComplete event) {
        if (event != null) {
            if (event.auto) {
                voiceDialog.dismiss();
            }
            if (mTopic != null) {
                CommentTopicChatItemRequest request = new CommentTopicChatItemRequest(mTopic.getId(), 2,
                        "", event.timeLength, event.filePath, "");
                if (isCheckCurrentUser()) {
                    sendMsg(request);
                    UmengEvent.onEvent(UmengEvent.TOPICVIEW_SEND_VOICE);
                }else{
                    loginType = 2;
                    mTempRequest = request;
                    Intent in = new Intent(BaseApplication.getInstance(), LoginActivity.class);
                    startActivity(in);// 由于登录请求所以登录成功后自己发起请求刷新数据
                }
                isShowVoice = true;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Tools.hideSystemSoftInputKeyboard(editText);
        // Unregistering is wrapped so an exception from the event bus does not interrupt
        // destruction.
        try {
            EventBusHelper.getDefault().unregister(this);
        } catch (Exception e) {
        }
    }
    
    /**
     * Resumes the action that login interrupted, chosen by loginType: a like, a parked comment, or
     * the topic author's profile. Otherwise it opens the user the adapter stored, then clears that
     * user so it opens only once.
     */
    public void onEventMainThread(EventLoginSuccess event) {
        if (event != null) {
            if (loginType == 1) {// 点赞
                updatePraiseState(mTempTopic, mTopicBtnPraiseView);
            } else if (loginType == 2) {// 发消息
                if(mTempRequest != null){
                    sendMsg(mTempRequest);
                    UmengEvent.onEvent(UmengEvent.TOPICVIEW_SEND_TEXT);
                }
            }else if (loginType == 3) {// 点击头像
                if(mTopic != null){
                    startMessageContent(mTopic.getUser());
                }
            } else {
                if(mAdapter != null){
                    if(mAdapter.getOnClickUser() != null){
                        startMessageContent(mAdapter.getOnClickUser());
                        mAdapter.setOnClickUser(null);
                    }
                }
            }
        }
    }

    /**
     * Toggles the like locally before the request, so the view updates at once: isCollect 1 with
     * count 5 becomes 0 and 4 with action 2, and isCollect 0 with count 5 becomes 1 and 6 with
     * action 1. Unliking leaves a count of 0 at 0.
     */
    private void updatePraiseState(Topic topic, TextView textView) {
        if (topic != null && textView != null) {
            UmengEvent.onEvent(UmengEvent.TOPICVIEW_PRAISE);
            
            long currentCollectNum = topic.getCollectNum();
            int action;
            if (topic.getIsCollect() == 1) {
                topic.setIsCollect(0);
                topic.setCollectNum((currentCollectNum > 0) ? (currentCollectNum - 1) : 0);
                action = 2;
            } else {
                topic.setIsCollect(1);
                topic.setCollectNum(currentCollectNum + 1);
                action = 1;
            }

            //更新点赞状态和数量
            updatePraiseView(topic);
            
            long topicId = topic.getId();
            CollectTopicRequest request = new CollectTopicRequest(topicId, action);

            RequestApiData.getInstance().collectTopic(request, CollectTopicResponse.class, this);
        }
    }
    
    /**
     * Opens UserInfoActivity with the user as the "user" extra; callers pass the topic author or
     * the user stored by the adapter.
     */
    public void startMessageContent(User user) {
        BaseApplication baseApp = BaseApplication.getInstance();
        Intent in = new Intent(baseApp, UserInfoActivity.class);
        in.putExtra("user", user);
        startActivity(in);
    }
}
