/*
 * Binds topic comment rows. Each row shows the poster's avatar and name, a time, and one body that
 * is an image, a voice clip or text, and taps on delete, reply and text go back to the owning
 * NearbyNewsDetailActivity. setData and addTopicChatItem grow the list, and delTopicChatItem and
 * clearData shrink it; only add and delete call notifyDataSetChanged. Voice playback is shared
 * state: currentPlayVoicePosition, currentAnimDrawable and mCurrVoiceAnimTextView track the one
 * clip in progress, and the activity does the actual play and stop. The MediaPlayer callbacks this
 * adapter implements reset the icon through stopAudio.
 */
package com.app.ui.adapter;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.listener.PlayEventListener;
import com.app.model.Image;
import com.app.model.TopicChatDetailItem;
import com.app.model.TopicChatItem;
import com.app.model.User;
import com.app.ui.activity.ImagePreviewActivity;
import com.app.ui.activity.LoginActivity;
import com.app.ui.activity.NearbyNewsDetailActivity;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.string.StringUtils;
import com.app.widget.CusTextView;

import java.util.ArrayList;

public class NewsDetailAdapter extends BaseAdapter implements PlayEventListener {

    /**
     * Created lazily by setData or addTopicChatItem. It stays null until then, and getCount
     * reports that as 0.
     */
    private ArrayList<TopicChatItem> mListTopicChatItem = null;

    /**
     * The owning activity: it receives row taps, does play, stop and release, and supplies
     * resources.
     */
    private NearbyNewsDetailActivity mContext;

    private Drawable mDefaultUserIcon;// 默认图片

    /**
     * Animation for the clip at currentPlayVoicePosition. It is replaced with a fresh drawable
     * each time a different clip is tapped.
     */
    private AnimationDrawable currentAnimDrawable;// 当前播放的动画
    private Drawable mDefaultVocieIcon;// 默认音频图标

    /**
     * This is the voice view of the row whose clip plays. stopAudio resets the icon on this view.
     */
    private TextView mCurrVoiceAnimTextView;
    /**
     * Row index of the clip last tapped for play. It starts at 0, so a voice row at position 0
     * takes the current-clip branch in loadVoice before any clip has been tapped.
     */
    private int currentPlayVoicePosition;

    /**
     * Holds a row's child views in the convertView tag, so a recycled row is rebound without new
     * findViewById lookups.
     */
    private static class ViewHolder {
        /**
         * 用户头像
         */
        private ImageView userHeadImg;
        /**
         * 用户名称
         */
        private TextView userName;
        /**
         * 内容描述
         */
        private CusTextView topicText;
        /**
         * 语音文件
         */
        private LinearLayout topicVoiceLayout;
        /**
         * 语音文件
         */
        private TextView topicVoice;
        /**
         * 语音时长
         */
        private TextView topicVoiceTime;
        /**
         * 评论的时间
         */
        private TextView topicCommentTime;
        /**
         * 图片
         */
        private ImageView topicCommentImg;
        /**
         * 删除
         */
        private TextView topicCommentDel;
        /**
         * 回复
         */
        private TextView topicCommentReply;
        
        /**
         * 内容分割线
         */
        private View itemDivider;

    }

    /**
     * The default avatar and voice icons are loaded once here and reused for every row, and the
     * adapter passes itself to setPlaySoundListener.
     */
    public NewsDetailAdapter(NearbyNewsDetailActivity context) {
        this.mContext = context;
        this.mDefaultUserIcon = context.getResources().getDrawable(R.drawable.user_icon_default);
        this.mDefaultVocieIcon = context.getResources().getDrawable(
                R.drawable.near_topic_voice_anim_3);
        context.setPlaySoundListener(this);
    }

    /**
     * Appends rather than replaces, and null or empty input leaves the list unchanged. It does not
     * notify, so the list view is only redrawn when the caller notifies it. For example, two calls
     * with the same three items give six rows.
     */
    public void setData(ArrayList<TopicChatItem> listTopicChatItem) {
        if (mListTopicChatItem == null) {
            mListTopicChatItem = new ArrayList<TopicChatItem>();
        }

        if (listTopicChatItem != null && listTopicChatItem.size() > 0) {
            mListTopicChatItem.addAll(listTopicChatItem);
        }
    }

    public void addTopicChatItem(TopicChatItem topicChatItem) {
        if (topicChatItem != null) {
            if (mListTopicChatItem == null) {
                mListTopicChatItem = new ArrayList<TopicChatItem>();
            }

            mListTopicChatItem.add(topicChatItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first element equal to the item, as ArrayList.remove(Object) does. If none
     * matches, the list is unchanged but the view is still notified.
     */
    public void delTopicChatItem(TopicChatItem topicChatItem) {
        if (topicChatItem != null && mListTopicChatItem != null) {
            mListTopicChatItem.remove(topicChatItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the list without notifying the view.
     */
    public void clearData() {
        if (mListTopicChatItem != null) {
            mListTopicChatItem.clear();
        }
    }

    @Override
    public int getCount() {
        return mListTopicChatItem != null ? mListTopicChatItem.size() : 0;
    }

    @Override
    public TopicChatItem getItem(int position) {
        // Once the list exists, position must lie in 0..getCount()-1, or ArrayList.get throws.
        return mListTopicChatItem != null ? mListTopicChatItem.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means a fresh row, so it is inflated and its children are cached.
        // Otherwise the holder is taken back from the tag.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.news_detail_comment_item, null);
            viewHolder = new ViewHolder();
            viewHolder.userHeadImg = (ImageView) convertView.findViewById(R.id.topic_comment_user_icon);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.topic_comment_user_name);
            viewHolder.topicText = (CusTextView) convertView.findViewById(R.id.topic_comment_text);
            viewHolder.topicVoiceLayout = (LinearLayout) convertView
                    .findViewById(R.id.topic_comment_voice_layout);
            viewHolder.topicVoice = (TextView) convertView.findViewById(R.id.topic_comment_voice);
            viewHolder.topicVoiceTime = (TextView) convertView
                    .findViewById(R.id.topic_comment_voice_time);
            viewHolder.topicCommentDel = (TextView) convertView
                    .findViewById(R.id.topic_comment_del);
            viewHolder.topicCommentReply = (TextView) convertView
                    .findViewById(R.id.topic_comment_reply);
            viewHolder.topicCommentTime = (TextView) convertView
                    .findViewById(R.id.topic_comment_time);
            viewHolder.topicCommentImg = (ImageView) convertView.findViewById(R.id.topic_comment_img);
            viewHolder.itemDivider = convertView.findViewById(R.id.item_divider);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        TopicChatItem topicChatItem = getItem(position);
        if (topicChatItem != null) {
            bindView(position, viewHolder, topicChatItem);
        }

        return convertView;
    }

    private void bindView(int position, ViewHolder viewHolder, TopicChatItem topicChatItem) {
        final User poster = topicChatItem.getUser();
        if (poster != null) {
            setUserHeadImg(viewHolder.userHeadImg, poster);
            viewHolder.userName.setText(poster.getName());
        }
        
        TopicChatDetailItem topicChatDetailItem = topicChatItem.getTopicChatDetailItem();
        if(topicChatDetailItem != null) {    
        	setTopicDate(viewHolder.topicCommentTime, topicChatDetailItem.getDate());
            // All three body views are hidden first, so a recycled row shows only the body that
            // the type branch below makes visible.
            viewHolder.topicCommentImg.setVisibility(View.GONE);
            viewHolder.topicText.setVisibility(View.GONE);
            viewHolder.topicVoiceLayout.setVisibility(View.GONE);
            int type = topicChatDetailItem.getType();
            // 3: image, 2: voice, otherwise text
            if (type == 3) {
                loadImage(position, viewHolder, topicChatDetailItem);
            } else if (type == 2) {
                loadVoice(position, viewHolder, topicChatDetailItem);
            } else {
            	String text = topicChatDetailItem.getDesc();
                if (!StringUtils.isEmpty(text)) {
                    viewHolder.topicText.setText(StringUtils.setFormatCommentText(text, null, null));
                    // The item is stored on the view's tag_obj tag, so the activity's onClick can
                    // read it from the view it is passed.
                    viewHolder.topicText.setTag(R.id.tag_obj, topicChatItem);
                    viewHolder.topicText.setOnClickReportListener(new CusTextView.IOnClickReport() {
            			
            			@Override
            			public void onReport(View viewTag) {
            				mContext.onClick(viewTag);
            			}
            		});
                    viewHolder.topicText.setVisibility(View.VISIBLE);
                } else {
                	viewHolder.topicText.setVisibility(View.GONE);
                }
            }
            
            // An own comment (getIsSelfRelease 1) shows delete and any other comment shows reply.
            // The other button is hidden on every bind, so a recycled row never keeps the wrong
            // one.
            if(topicChatItem.getIsSelfRelease() == 1) {
            	viewHolder.topicCommentReply.setVisibility(View.GONE);
            	viewHolder.topicCommentDel.setVisibility(View.VISIBLE);
                viewHolder.topicCommentDel.setTag(R.id.tag_obj, topicChatItem);
                viewHolder.topicCommentDel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mContext.onClick(v);
					}
				});
            } else {
            	viewHolder.topicCommentDel.setVisibility(View.GONE);
            	viewHolder.topicCommentReply.setVisibility(View.VISIBLE);
            	viewHolder.topicCommentReply.setTag(R.id.tag_obj, topicChatItem);
            	viewHolder.topicCommentReply.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mContext.onClick(v);
					}
				});
            }
        }
    }

    private void setTopicDate(TextView topicTime, long date) {
        if (topicTime != null && date > 0) {
            String formateDate = DateUtils.getTimeDisplay(date);
            topicTime.setText(formateDate);
        }
    }

    private void setUserHeadImg(ImageView headImgView, final User poster) {
    	final BaseApplication application = BaseApplication.getInstance();
        // The default icon is set first, so the row does not show the previous user's avatar while
        // the new one loads.
        headImgView.setImageDrawable(mDefaultUserIcon);
        
        Image image = poster.getIcon();

        if (image != null) {
            String iconUrl = image.getThumbnailUrl();
            // The request size comes from the layout params, so it is the declared size, not a
            // measured one.
            int width = headImgView.getLayoutParams().width;
            int height = headImgView.getLayoutParams().height;
            headImgView.setTag(iconUrl);
            if(!StringUtils.isEmpty(iconUrl)) {
            	BaseApplication.getInstance().getImageLoader().get(iconUrl, VolleyUtil.getImageListener(headImgView), width, height, true);
            }
            
            headImgView.setTag(R.id.tag_obj, poster);
            headImgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mContext != null) {
                        // The user is read back from the tag at tap time, so a recycled view acts
                        // on the user it was bound to last.
                        User tempPoster = (User)v.getTag(R.id.tag_obj);
                        // If isCheckCurrentUser is true, a message screen opens for the tapped
                        // user. Otherwise the user is kept through setOnClickUser and the login
                        // screen opens.
                        if(mContext.isCheckCurrentUser()) {
                            mContext.startMessageContent(tempPoster);
                        } else {
                            setOnClickUser(tempPoster);
                            Intent intent = new Intent(application, LoginActivity.class);
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
        } else {
            // a recycled row keeps no earlier user's avatar tap
            headImgView.setOnClickListener(null);
        }
    }

    private void loadImage(int position, ViewHolder viewHolder, TopicChatDetailItem topicChatDetailItem) {
        String imageUrl = null;
        Image image = topicChatDetailItem.getImage();
        if(image != null) {
            imageUrl = image.getThumbnailUrl();
        }
        if (!StringUtils.isEmpty(imageUrl)) {
            // Sizes are dimension resources in pixels, cut to int.
            int width = (int) mContext.getResources().getDimension(R.dimen.near_topic_img_w);;
            int height = (int) mContext.getResources().getDimension(R.dimen.near_topic_img_h);
            // The image is wrapped in a one-item list, so the preview opens at index 0 of it.
            ArrayList<Image> listImg = new ArrayList<Image>();
            listImg.add(image);
            downloadImg(viewHolder.topicCommentImg, imageUrl, width, height, listImg, 0);
            viewHolder.topicCommentImg.setVisibility(View.VISIBLE);
        }
    }

    private void downloadImg(ImageView imageView, final String url, final int width,
            final int height,final ArrayList<Image> listImg , final int position) {
        // 下载图片
        imageView.setImageResource(R.drawable.default_topic_img);

        if (!StringUtils.isEmpty(url)) {
            imageView.setTag(url);
            BaseApplication.getInstance().getImageLoader().get(url, VolleyUtil.getImageListener(imageView), width, height);
        }

        imageView.setTag(R.id.tag_list_img, listImg);
        imageView.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onClick(View v) {
                // The list is read from the view's tag at tap time, and the preview receives the
                // index, size and list as extras.
                ArrayList<Image>  imgs = (ArrayList<Image>) v.getTag(R.id.tag_list_img);
                Intent intent = new Intent(BaseApplication.getInstance(), ImagePreviewActivity.class);
                intent.putExtra("imagePosition", position);
                intent.putExtra("imageHidth", height);
                intent.putExtra("imageWidth", width);
                intent.putExtra("listImage", imgs);
                mContext.startActivity(intent);
            }
        });
    }

    private void loadVoice(int position, ViewHolder viewHolder, TopicChatDetailItem topicChatDetailItem) {
        final String voiceUrl = topicChatDetailItem.getVoiceData();
        if (!StringUtils.isEmpty(voiceUrl)) {
            viewHolder.topicVoiceLayout.setVisibility(View.VISIBLE);
            final TextView topicVoice = viewHolder.topicVoice;
            // A new animation drawable is built on every bind, but it is kept only when it becomes
            // currentAnimDrawable.
            final AnimationDrawable animDrawable = (AnimationDrawable) mContext.getResources()
                    .getDrawable(R.anim.near_topic_voice_anim_list);

            // When rebinding the current clip while it plays, the row shows the running animation
            // and a tap on it stops the clip. A stopped one is restarted, and currentAnimDrawable
            // then becomes a new, unstarted drawable.
            if (position == currentPlayVoicePosition) {
                mCurrVoiceAnimTextView = topicVoice;
                if (currentAnimDrawable != null && currentAnimDrawable.isRunning()) {
                    topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                            currentAnimDrawable, null, null, null);
                } else {
                    if (currentAnimDrawable != null) {
                        currentAnimDrawable.start();
                    }
                    currentAnimDrawable = animDrawable;
                }
            } else {
                topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                        mDefaultVocieIcon, null, null, null);
            }

            // URL and position are stored on the view's tags, so the click handler reads the row's
            // current binding at tap time.
            topicVoice.setTag(voiceUrl);
            topicVoice.setTag(R.id.tag_position, position);
            topicVoice.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final String url = (String) v.getTag();
                    // This local position shadows the bind argument, so a recycled view uses the
                    // position it was last bound to.
                    int position = (Integer)v.getTag(R.id.tag_position);
                    // 点击停止播放语音
                    if(position == currentPlayVoicePosition) {
                        if (currentAnimDrawable != null
                                && currentAnimDrawable.isRunning()) {
                            currentAnimDrawable.stop();
                            topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                                    mDefaultVocieIcon, null, null, null);
                            mContext.stop();
                        } else if(currentAnimDrawable != null) {
                            mCurrVoiceAnimTextView = topicVoice;
                            topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                                    currentAnimDrawable, null, null, null);
                            if (!StringUtils.isEmpty(url)) {
                                currentAnimDrawable.start();
                                mContext.play(url);
                            }
                        }
                    } else {
                        // Tapping another clip first stops any running one and resets that row's
                        // icon. It then gives this row a fresh animation, makes it current and
                        // plays it. For example, with row 2 playing, a tap on row 5 stops row 2,
                        // starts a new animation on row 5 and sets currentPlayVoicePosition to 5.
                        if (currentAnimDrawable != null
                                && currentAnimDrawable.isRunning()) {
                            if (mCurrVoiceAnimTextView != null) {
                                mCurrVoiceAnimTextView.setCompoundDrawablesWithIntrinsicBounds(
                                        mDefaultVocieIcon, null, null, null);
                            }
                            currentAnimDrawable.stop();
                            mContext.stop();                            
                        }
                        AnimationDrawable animDrawable = (AnimationDrawable) mContext.getResources()
                                .getDrawable(R.anim.near_topic_voice_anim_list);
                        mCurrVoiceAnimTextView = topicVoice;
                        topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                                animDrawable, null, null, null);
                        currentAnimDrawable = animDrawable;
                        if(position != currentPlayVoicePosition) {
                            animDrawable.start();
                        } else {
                            topicVoice.setCompoundDrawablesWithIntrinsicBounds(
                                    mDefaultVocieIcon, null, null, null);
                        }
                        currentPlayVoicePosition = position;
                        mContext.play(url);
                    }
                }
            });

            TextView topicVoiceTime = viewHolder.topicVoiceTime;
            long voiceLength = topicChatDetailItem.getVoiceDataLen();
            // Right padding grows with length. For 5, it is dp2px(30) + dp2px(15), and the label
            // reads 5''. A length of 0 or less shows the base padding and no label.
            if (voiceLength > 0) {
                // 根据语音时长设置padding值
                int defaultLeft = Tools.dp2px(20);
                int defaultTop = Tools.dp2px(0);
                int defaultRight = Tools.dp2px(30);
                int defaultBottom = Tools.dp2px(0);

                topicVoice.setPadding(defaultLeft, defaultTop,
                        defaultRight + Tools.dp2px(10 + voiceLength), defaultBottom);
                topicVoiceTime.setText(String.valueOf(voiceLength) + "\'\'");
            } else {
                // a recycled row keeps no earlier clip's length
                topicVoice.setPadding(Tools.dp2px(20), 0, Tools.dp2px(30), 0);
                topicVoiceTime.setText("");
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Playback that ends normally resets the row the same way a stop does.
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
        // Stops playback, resets the icon and releases the activity's player. Returning false
        // tells MediaPlayer the error was not handled here.
        stopAudio();

        if (mContext != null) {
            mContext.release();
        }
        return false;
    }

    @Override
    public void rebackDefaultStatus() {
        // Resets playback and the icon the same way completion does.
        stopAudio();
    }
    
    /**
     * View changes go through runOnUiThread, so this may be called from any thread, while
     * mContext.stop() runs directly on the caller's thread. currentPlayVoicePosition is kept, so
     * the next tap on that row takes the toggle branch and starts the same drawable again.
     */
    private void stopAudio() {
        if (mContext != null) {
            mContext.stop();
            if (currentAnimDrawable != null){
                mContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        currentAnimDrawable.stop();
                       if (mCurrVoiceAnimTextView != null) {
                           mCurrVoiceAnimTextView.setCompoundDrawablesWithIntrinsicBounds(
                                   mDefaultVocieIcon, null, null, null);
                       }
                    }
                });
            }
        }
    }
    
    /**
     * The user whose avatar was tapped just before the login screen opened. It stays null until
     * such a tap.
     */
    private User mPoster;

    public User getOnClickUser() {
        return mPoster;
    }

    public void setOnClickUser(User mPoster) {
        this.mPoster = mPoster;
    }
}
