/*
 * Feeds a list of topic comments for TopicDetailActivity, where each row shows the poster's
 * avatar, name and time, one body (text, image thumbnail or voice clip) and either a delete or a
 * reply action. getView reuses rows through a ViewHolder, picks a rounded background from the
 * row's place in the list, then hands off to bindView, which hides every body view and shows only
 * the one matching the item's type. Clicks on text, delete and reply go back to the activity's
 * onClick, which finds the comment through the tag_obj tag set on the view. Voice playback is
 * shared with the activity: the adapter keeps the playing row in currentPlayVoicePosition and its
 * animation in currentAnimDrawable and calls play or stop on the activity. The activity reports
 * MediaPlayer events back through the PlayEventListener callbacks registered in the constructor,
 * and those reset the animation.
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
import com.app.ui.activity.TopicDetailActivity;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.image.VolleyUtil;
import com.app.util.string.StringUtils;
import com.app.widget.CusTextView;

import java.util.ArrayList;

public class TopicDetailAdapter extends BaseAdapter implements
		PlayEventListener {
	private ArrayList<TopicChatItem> mListTopicChatItem;
	private TopicDetailActivity mContext;
	private Drawable mDefaultUserIcon;
	private Drawable mDefaultVocieIcon;
	private User mPoster;
	/**
	 * Set each time loadVoice binds a voice row, so it holds the voice view of the row bound most
	 * recently; stopAudio resets this view's icon.
	 */
	private TextView mCurrVoiceAnimTextView;
	private AnimationDrawable currentAnimDrawable;
	/**
	 * Starts at 0, so until a voice tap changes it, row 0 is treated as the current voice row.
	 */
	private int currentPlayVoicePosition;

	public TopicDetailAdapter(TopicDetailActivity context) {
		mContext = context;
		mDefaultUserIcon = context.getResources().getDrawable(
				R.drawable.user_icon_default);
		mDefaultVocieIcon = context.getResources().getDrawable(
				R.drawable.near_topic_voice_anim_3);
		// Registering here routes the activity's completion and error events to onCompletion and
		// onError below.
		context.setPlaySoundListener(this);
	}

	/**
	 * Appends rather than replaces, so clearData must run first to reload. Unlike add and delete,
	 * it does not call notifyDataSetChanged, so the list redraws only when the caller notifies it.
	 */
	public void setData(ArrayList<TopicChatItem> listTopicChatItem) {
		if (mListTopicChatItem == null) {
			mListTopicChatItem = new ArrayList<TopicChatItem>();
		}
		if (listTopicChatItem != null && listTopicChatItem.size() > 0)
			mListTopicChatItem.addAll(listTopicChatItem);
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
	 * Removal uses TopicChatItem equality, so only the first matching element is removed.
	 */
	public void delTopicChatItem(TopicChatItem topicChatItem) {
		if (topicChatItem != null && mListTopicChatItem != null) {
			mListTopicChatItem.remove(topicChatItem);
			notifyDataSetChanged();
		}
	}

	public void clearData() {
		if (mListTopicChatItem != null)
			mListTopicChatItem.clear();
	}

	@Override
	public int getCount() {
		return mListTopicChatItem != null ? mListTopicChatItem.size() : 0;
	}

	@Override
	public TopicChatItem getItem(int position) {
		return mListTopicChatItem != null ? mListTopicChatItem.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.topic_detail_comment_item, null);
			holder = new ViewHolder();
			holder.userHeadImg = ((ImageView) convertView
					.findViewById(R.id.topic_comment_user_icon));
			holder.userName = ((TextView) convertView
					.findViewById(R.id.topic_comment_user_name));
			holder.topicText = ((CusTextView) convertView
					.findViewById(R.id.topic_comment_text));
			holder.topicVoiceLayout = ((LinearLayout) convertView
					.findViewById(R.id.topic_comment_voice_layout));
			holder.topicVoice = ((TextView) convertView
					.findViewById(R.id.topic_comment_voice));
			holder.topicVoiceTime = ((TextView) convertView
					.findViewById(R.id.topic_comment_voice_time));
			holder.topicCommentDel = ((TextView) convertView
					.findViewById(R.id.topic_comment_del));
			holder.topicCommentReply = ((TextView) convertView
					.findViewById(R.id.topic_comment_reply));
			holder.topicCommentImg = ((ImageView) convertView
					.findViewById(R.id.topic_comment_img));
			holder.topicCommentTime = ((TextView) convertView
					.findViewById(R.id.topic_comment_time));
			holder.itemDivider = convertView.findViewById(R.id.item_divider);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TopicChatItem topicChatItem = getItem(position);
		if (topicChatItem != null) {
			// The background depends on the row's place in the list. With three rows, row 0 gets
			// the top background with a divider, row 1 the middle one with a divider, and row 2
			// the bottom one without. A single row gets the plain background and no divider.
			if (getCount() == 1) {
				convertView
						.setBackgroundResource(R.drawable.list_comment_nomal_bg);
				holder.itemDivider.setVisibility(View.GONE);
			} else if (position == 0) {
				convertView
						.setBackgroundResource(R.drawable.list_comment_up_bg);
				holder.itemDivider.setVisibility(View.VISIBLE);
			} else if (position == getCount() - 1) {
				convertView
						.setBackgroundResource(R.drawable.list_comment_down_bg);
				holder.itemDivider.setVisibility(View.GONE);
			} else {
				convertView
						.setBackgroundResource(R.drawable.list_comment_mid_bg);
				holder.itemDivider.setVisibility(View.VISIBLE);
			}
			bindView(position, holder, topicChatItem);
		}
		return convertView;
	}

	private void bindView(int position, ViewHolder holder,
			TopicChatItem topicChatItem) {
		User poster = topicChatItem.getUser();
		if (poster != null) {
			setUserHeadImg(holder.userHeadImg, poster);
			holder.userName.setText(poster.getName());
		}
		TopicChatDetailItem topicChatDetailItem = topicChatItem
				.getTopicChatDetailItem();
		if (topicChatDetailItem != null) {
			setTopicDate(holder.topicCommentTime,
					topicChatDetailItem.getDate());
			// All three bodies are hidden first, so a recycled row never shows the previous item's
			// image, text or voice next to the new content.
			holder.topicCommentImg.setVisibility(View.GONE);
			holder.topicText.setVisibility(View.GONE);
			holder.topicVoiceLayout.setVisibility(View.GONE);
			int type = topicChatDetailItem.getType();
			// Type 3 is an image and type 2 is a voice clip; any other type is drawn as text.
			if (type == 3) {
				loadImage(position, holder, topicChatDetailItem);
			} else if (type == 2) {
				loadVoice(position, holder, topicChatDetailItem);
			} else {
				String text = topicChatDetailItem.getDesc();
				if (!StringUtils.isEmpty(text)) {
					holder.topicText.setText(StringUtils.setFormatCommentText(
							text, null, null));
					// The comment rides on the view as tag_obj so the activity's shared onClick
					// can tell which comment was reported.
					holder.topicText.setTag(R.id.tag_obj, topicChatItem);
					holder.topicText
							.setOnClickReportListener(new CusTextView.IOnClickReport() {

								public void onReport(View v) {
									mContext.onClick(v);
								}
							});
					holder.topicText.setVisibility(View.VISIBLE);
				} else {
					holder.topicText.setVisibility(View.GONE);
				}
			}
			// Only the user's own comment (flag 1) offers delete; every other comment offers
			// reply. Both buttons carry the comment as tag_obj for the activity.
			if (topicChatItem.getIsSelfRelease() == 1) {
				holder.topicCommentReply.setVisibility(View.GONE);
				holder.topicCommentDel.setVisibility(View.VISIBLE);
				holder.topicCommentDel.setTag(R.id.tag_obj, topicChatItem);
				holder.topicCommentDel.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						mContext.onClick(v);
					}
				});
			} else {
				holder.topicCommentDel.setVisibility(View.GONE);
				holder.topicCommentReply.setVisibility(View.VISIBLE);
				holder.topicCommentReply.setTag(R.id.tag_obj, topicChatItem);
				holder.topicCommentReply
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								mContext.onClick(v);
							}
						});
			}

		}
	}

	private void setTopicDate(TextView topicTime, long date) {
		// A zero or negative date leaves the text unchanged, so a recycled row keeps the time it
		// showed before.
		if (topicTime != null && date > 0) {
			String formateDate = DateUtils.getTimeDisplay(date);
			topicTime.setText(formateDate);
		}

	}

	private void setUserHeadImg(ImageView headImgView, final User poster) {
		final BaseApplication application = BaseApplication.getInstance();
		// The default icon is set before any load, so a recycled row does not show the previous
		// poster's avatar while the new one is fetched.
		headImgView.setImageDrawable(mDefaultUserIcon);
		Image image = poster.getIcon();
		if (image != null) {
			String iconUrl = image.getThumbnailUrl();
			// The request uses the view's layout width and height, so the layout must give the
			// avatar fixed dimensions.
			int width = headImgView.getLayoutParams().width;
			int height = headImgView.getLayoutParams().height;
			headImgView.setTag(iconUrl);
			if (!StringUtils.isEmpty(iconUrl)) {
				BaseApplication
						.getInstance()
						.getImageLoader()
						.get(iconUrl,
								VolleyUtil.getImageListener(headImgView),
								width, height, true);
			}
			headImgView.setTag(R.id.tag_obj, poster);
			headImgView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mContext != null) {
						// The user is read back from the tag, not from the captured parameter, so
						// a recycled row opens the user it currently shows.
						User tempPoster = (User) v.getTag(R.id.tag_obj);
						if (mContext.isCheckCurrentUser()) {
							mContext.startMessageContent(tempPoster);
						} else {
							// When isCheckCurrentUser is false, the tapped user is kept in mPoster
							// through setOnClickUser before the login screen opens, and
							// getOnClickUser returns it afterwards.
							setOnClickUser(tempPoster);
							Intent intent = new Intent(application,
									LoginActivity.class);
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

	private void loadImage(final int position, ViewHolder holder,
			TopicChatDetailItem topicChatDetailItem) {
		// Only the thumbnail URL is loaded into the row; the preview gets the whole Image in a
		// one-element list with index 0.
		Image image = topicChatDetailItem.getImage();
		String imageUrl = null;
		if (image != null) {
			imageUrl = image.getThumbnailUrl();
		}

		if (!StringUtils.isEmpty(imageUrl)) {
			int width = (int) mContext.getResources().getDimension(
					R.dimen.near_topic_img_w);
			int height = (int) mContext.getResources().getDimension(
					R.dimen.near_topic_img_h);
			final ArrayList<Image> listImg = new ArrayList<Image>();
			listImg.add(image);
			downloadImg(holder.topicCommentImg, imageUrl, width, height,
					listImg, 0);
			holder.topicCommentImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The preview index comes from the position argument, not the list row; loadImage always
	 * passes 0 because each comment holds one image.
	 */
	private void downloadImg(ImageView imageView, String url, final int width,
			final int height, final ArrayList<Image> listImg, final int position) {
		imageView.setImageResource(R.drawable.default_topic_img);
		if (!StringUtils.isEmpty(url)) {
			imageView.setTag(url);
			BaseApplication
					.getInstance()
					.getImageLoader()
					.get(url, VolleyUtil.getImageListener(imageView), width,
							height);
		}
		// The image list is stored on the view and read back at click time, so the preview shows
		// what the row holds when tapped.
		imageView.setTag(R.id.tag_list_img, listImg);
		imageView.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View v) {
				ArrayList<Image> imgs = (ArrayList<Image>) v
						.getTag(R.id.tag_list_img);
				Intent intent = new Intent(BaseApplication.getInstance(),
						ImagePreviewActivity.class);
				intent.putExtra("imagePosition", position);
				intent.putExtra("imageHidth", height);
				intent.putExtra("imageWidth", width);
				intent.putExtra("listImage", imgs);
				mContext.startActivity(intent);
			}
		});
	}

	private void loadVoice(final int position, ViewHolder holder,
			TopicChatDetailItem topicChatDetailItem) {
		String voiceUrl = topicChatDetailItem.getVoiceData();
		if (!StringUtils.isEmpty(voiceUrl)) {
			holder.topicVoiceLayout.setVisibility(View.VISIBLE);
			final TextView topicVoice = holder.topicVoice;
			mCurrVoiceAnimTextView = topicVoice;
			final AnimationDrawable animDrawable = (AnimationDrawable) mContext
					.getResources().getDrawable(
							R.anim.near_topic_voice_anim_list);
			// For the row matching currentPlayVoicePosition, a running animation is stopped and
			// the icon reset, while an idle one is started. In both cases currentAnimDrawable is
			// then replaced by the freshly loaded animation.
			if (position == currentPlayVoicePosition) {
				if (currentAnimDrawable != null
						&& currentAnimDrawable.isRunning()) {
					currentAnimDrawable.stop();
					topicVoice.setCompoundDrawablesWithIntrinsicBounds(
							mDefaultVocieIcon, null, null, null);
				} else if (currentAnimDrawable != null) {
					currentAnimDrawable.start();
				}
				currentAnimDrawable = animDrawable;
			} else {
				topicVoice.setCompoundDrawablesWithIntrinsicBounds(
						mDefaultVocieIcon, null, null, null);
			}
			// The URL goes in the plain tag and the row index in tag_position; the click handler
			// reads both from the view.
			topicVoice.setTag(voiceUrl);

			topicVoice.setTag(R.id.tag_position, position);
			topicVoice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String url = (String) v.getTag();
					int position = (Integer) v.getTag(R.id.tag_position);
					// A tap on the current row works as a toggle. A running animation is stopped
					// along with playback, while an idle one is shown and started again and the
					// URL is played, if the URL is not empty.
					if (position == currentPlayVoicePosition) {
						if (currentAnimDrawable != null
								&& currentAnimDrawable.isRunning()) {
							currentAnimDrawable.stop();
							topicVoice.setCompoundDrawablesWithIntrinsicBounds(
									mDefaultVocieIcon, null, null, null);
							mContext.stop();
						} else if (currentAnimDrawable != null) {
							topicVoice.setCompoundDrawablesWithIntrinsicBounds(
									currentAnimDrawable, null, null, null);
							if (!StringUtils.isEmpty(url)) {
								currentAnimDrawable.start();
								mContext.play(url);
							}
						}
					} else {
						if (currentAnimDrawable != null
								&& currentAnimDrawable.isRunning()) {
							topicVoice
									.setCompoundDrawablesWithIntrinsicBounds(
											mDefaultVocieIcon, null, null, null);
							currentAnimDrawable.stop();
							mContext.stop();
						}

						AnimationDrawable animDrawable = (AnimationDrawable) mContext
								.getResources().getDrawable(
										R.anim.near_topic_voice_anim_list);
						topicVoice.setCompoundDrawablesWithIntrinsicBounds(
								animDrawable, null, null, null);
						currentAnimDrawable = animDrawable;
						if (position != currentPlayVoicePosition) {
							animDrawable.start();
						} else
							topicVoice.setCompoundDrawablesWithIntrinsicBounds(
									mDefaultVocieIcon, null, null, null);
						currentPlayVoicePosition = position;
						mContext.play(url);
					}
				}
			});

			TextView topicVoiceTime = holder.topicVoiceTime;
			long voiceLength = topicChatDetailItem.getVoiceDataLen();
			if (voiceLength > 0) {
				int defaultLeft = Tools.dp2px(20);
				int defaultTop = Tools.dp2px(0);
				int defaultRight = Tools.dp2px(30);
				int defaultBottom = Tools.dp2px(0);
				// widen the voice bubble with the clip length
				int tempRight = Tools.dp2px(10L + voiceLength);
				topicVoice.setPadding(defaultLeft, defaultTop, tempRight
						+ defaultRight, defaultBottom);
				topicVoiceTime.setText(voiceLength + "''");
			}
		}
	}

	/**
	 * Called through the activity when a clip ends; it stops playback and puts the idle icon back.
	 */
	public void onCompletion(MediaPlayer player) {
		stopAudio();
	}

	/**
	 * Returning false means the error is not treated as handled, so MediaPlayer also calls
	 * onCompletion and stopAudio can run twice. The activity's player is released here as well.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stopAudio();
		if (mContext != null) {
			mContext.release();
		}
		return false;
	}

	/**
	 * Public entry for the activity to reset the voice state, for example when leaving the screen;
	 * it does the same as a completed clip.
	 */
	public void rebackDefaultStatus() {
		stopAudio();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	/**
	 * The animation reset is posted through runOnUiThread so the view change happens on the UI
	 * thread, whichever thread calls this. The Runnable reads currentAnimDrawable when it runs,
	 * not when it is posted.
	 */
	private void stopAudio() {
		if (mContext != null) {
			mContext.stop();
			if (currentAnimDrawable != null)
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						currentAnimDrawable.stop();
						if (mCurrVoiceAnimTextView != null)
							mCurrVoiceAnimTextView
									.setCompoundDrawablesWithIntrinsicBounds(
											mDefaultVocieIcon, null, null, null);
					}
				});
		}
	}

	public User getOnClickUser() {
		return mPoster;
	}

	public void setOnClickUser(User poster) {
		mPoster = poster;
	}

	/**
	 * Holds the row's child views, found once when the row is inflated and reused on every later
	 * bind.
	 */
	private static class ViewHolder {
		private ImageView userHeadImg;
		private TextView userName;
		private CusTextView topicText;
		private TextView topicVoice;
		private TextView topicVoiceTime;
		private LinearLayout topicVoiceLayout;
		private TextView topicCommentDel;
		private TextView topicCommentReply;
		private ImageView topicCommentImg;
		private TextView topicCommentTime;
		private View itemDivider;
	}
}
