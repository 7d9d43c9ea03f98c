/*
 * Backs a chat list view: it keeps the conversation's messages in display order and picks one of
 * six row layouts for each message from its type and folder. It binds text, voice and image rows,
 * showing a time header only where enough time has passed. It also tracks the sending state of
 * messages added on this device. locSendMessageIndexs holds list positions of messages added by
 * sendMsg or resent from a failure icon, and loadMore, clearLocSendMessage and setSendMsgType keep
 * those positions in step with the list. Voice playback goes through the activity's play and stop,
 * and its MediaPlayer callbacks return here to reset the one shared playing animation.
 */
package com.app.ui.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.app.BaseApplication;
import com.app.R;
import com.app.db.YouYuanDb;
import com.app.listener.PlayEventListener;
import com.app.model.Image;
import com.app.model.Message;
import com.app.model.User;
import com.app.ui.activity.ImagePreviewActivity;
import com.app.ui.activity.MessageContentActivity;
import com.app.ui.fragment.MessageContenFragment;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.date.DateUtils;
import com.app.util.file.FileUtils;
import com.app.util.image.ImageUtil;
import com.app.util.image.VolleyUtil;
import com.app.util.string.StringUtils;
import com.app.util.voice.RecordFileOperator;
import com.app.widget.BubbleImageView;
import com.app.widget.RecyclingImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter is also the activity's play listener, so MediaPlayer completion and error callbacks
 * for a voice row reach the same fields that the row click handlers set.
 */
public class MessageChatAdapter extends BaseAdapter implements PlayEventListener {

	/**
	 * The values 1 to 6 fit below getViewTypeCount's 7, as ListView needs; 0 is never returned,
	 * and -1 is what getItemViewType gives when it has no message.
	 */
	public interface IMsgViewType {
		//显示类型：其他人的文本消息、其他人的语音消息、自己的文本消息、自己的语音消息、其他人的图片消息、自己的图片消息
		int IMVT_COM_MSG = 1; int IMVT_COM_VOICE_MSG = 2; int IMVT_TO_MSG = 3; int IMVT_TO_VOICE_MSG = 4; int IMVT_COM_IMG_MSG = 5; int IMVT_TO_IMG_MSG = 6;
	}

	/**
	 * Cached child views of one row, stored as the row's tag. A layout leaves the fields it has no
	 * view for as null, for example sendFailureIcon on rows from the other party, so each binding
	 * branch touches only the fields its own type filled.
	 */
	private class ViewHolder {
		private TextView sendTime;
		private TextView sendContent;
		private BubbleImageView contentImage;
		private RecyclingImageView userImage;
		private TextView userName;
		private ProgressBar sendMsgProgress;
		private ImageView sendFailureIcon;//发送失败图标
		private TextView voiceTime;//语音消息时间长度
		private ImageView unreadMessages;//未读消息
	}

	private MessageContentActivity context;
	/**
	 * Must stay above the largest IMsgViewType value (6), because ListView keeps a recycle bin per
	 * type index below this count.
	 */
	private static final int ITEMCOUNT = 7;// 消息类型的总数
	private LayoutInflater mInflater;
	private Drawable defaultDrawable;
	private Drawable defaultRightDrawable;
	/**
	 * Oldest first: loadMore puts older pages in front and sendMsg appends at the end. Every int
	 * in locSendMessageIndexs is a position in this list.
	 */
	private ArrayList<Message> listMessage = new ArrayList<Message>();
	/**
	 * The one animation shared by the playing row; whichever of the two views below holds it shows
	 * playback, and stop calls act on it whatever row it is on.
	 */
	private AnimationDrawable currentAnimDrawable;
	private TextView currentPlayAnimView;//当前正在播放的语音动画(左侧)
	private TextView currentRightPlayAnimView;//当前正在播放的语音动画(右侧)
	/**
	 * Set only when a row starts playing, and stopAudio does not reset it, so after a voice ends
	 * the same row still matches here and a second tap takes the same-row branch of the click
	 * handler.
	 */
	private int currentPlayVoicePosition = -1;//当前正在播放的语音条目位置(用于切换播放语音)
	/**
	 * Positions of messages sent or resent here, in the order they were added. setSendMsgType
	 * applies each send result to the first of them that is still loading.
	 */
	private ArrayList<Integer> locSendMessageIndexs = new ArrayList<Integer>();//本地添加的数据所在的位置（用于消息的发送成功或者发送失败）
	/**
	 * comMember is the other party, drawn on folder 1 rows. toMember is the current user, drawn on
	 * all other rows and fetched again whenever it is null.
	 */
	private User comMember = null; private User toMember = null;
	/**
	 * Avatar size passed to the image loader; with contentImageWidth and the two bitmaps below it
	 * is read once here and shared by every row.
	 */
	private int imageWidht = 0;
	private int imageHeight = 0;
	private int contentImageWidth = 0;
	private Bitmap contentImageBitmap = null;
	private Bitmap defaultBitmap = null;
	
	/**
	 * Loads the resources and sizes shared by all rows, then registers this adapter as the
	 * activity's play listener so playback events come back here.
	 */
	public MessageChatAdapter(MessageContentActivity context, User comMember) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
		defaultDrawable = context.getResources().getDrawable(R.drawable.near_topic_voice_anim_3);
		defaultRightDrawable = context.getResources().getDrawable(R.drawable.send_voice_icon_3);
		imageWidht = (int) context.getResources().getDimension(R.dimen.message_user_image_width);
		imageHeight = (int) context.getResources().getDimension(R.dimen.message_user_image_height);
		this.comMember = comMember; toMember = BaseApplication.getInstance().getCurrentUser();
		defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.user_icon_default);
		contentImageWidth = (int) context.getResources().getDimension(R.dimen.message_chat_image_item_width);
		contentImageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_topic_img);
		mContext = context;
		context.setPlaySoundListener(this);
	}
 
	/**
	 * Appends and never replaces: a null or empty list is ignored. It does not notify, so the
	 * caller must call notifyDataSetChanged, and it leaves locSendMessageIndexs as it is.
	 */
	public void setData(List<Message> list) {
		if (this.listMessage == null) {
			this.listMessage = new ArrayList<Message>();
		}
		if (list != null && list.size() > 0) {
			this.listMessage.addAll(list);
		}
	}

	/**
	 * Puts an older page in front of the current messages. With 3 messages held and a local send
	 * at index 2, loading 5 older ones gives 8 messages and moves that index to 7. A null list
	 * changes nothing, and no notify is made here.
	 */
	public void loadMore(List<Message> list) {
		if (list != null) {
			ArrayList<Message> tempList = new ArrayList<Message>();
			tempList.addAll(this.listMessage);
			this.listMessage.clear();
			this.listMessage.addAll(list);
			this.listMessage.addAll(tempList);
			// the messages sent from here move down past the older ones put before them
			for (int i = 0; i < locSendMessageIndexs.size(); i++) {
				locSendMessageIndexs.set(i, locSendMessageIndexs.get(i) + list.size());
			}
		}
	}

	/**
	 * A message the list already holds, by Message.equals, is not added twice. Otherwise its
	 * position is recorded, so with 4 messages held the new one sits at index 4 and 4 is tracked.
	 */
	public void sendMsg(Message message) {
		if (!listMessage.contains(message)) {
			listMessage.add(message);
			locSendMessageIndexs.add(listMessage.size() - 1);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One send result updates only the first tracked message still in SEND_LAODING, in the order
	 * of locSendMessageIndexs, so results have to arrive in the order the sends were made. Only a
	 * failure is written to the database. Entries are never removed here, and an index past the
	 * end of the list is skipped.
	 */
	public void setSendMsgType(int sendType) {
		if (locSendMessageIndexs != null && listMessage.size() > 0) {
			int size = locSendMessageIndexs.size();
			for (int i = 0; i < size; i++) {
				int index = locSendMessageIndexs.get(i);
				if (LogUtils.DEBUG) LogUtils.e("本地添加的数据所在index " + index);
				if (index < listMessage.size()) {
					Message message = listMessage.get(index);
					if (message.getSendType() == Message.SEND_LAODING) {// 发送中
						message.setSendType(sendType);//设置消息发送状态
						if (sendType == Message.SEND_FAILURE) {// 发送失败
							YouYuanDb db = YouYuanDb.getInstance();
							db.setMsgSendType(message.getId(), sendType);
						}
						notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Drops locally added text messages whose content equals the content of any message in list,
	 * so a message echoed back in list is not shown twice. Only messages flagged isLocationText
	 * are compared. No notify is made.
	 */
	public synchronized void clearLocSendMessage(ArrayList<Message> list) {
		if (list != null && list.size() != 0 && locSendMessageIndexs != null && locSendMessageIndexs.size() > 0 && listMessage.size() > 0) {
			synchronized (locSendMessageIndexs) {
				// Positions are only gathered in this loop, because removing from listMessage now
				// would shift the positions still to be checked.
				List<Integer> delList = new ArrayList<Integer>();
				for (int index : locSendMessageIndexs) {
					synchronized (listMessage) {
						if (index < listMessage.size()) {
							Message message = listMessage.get(index);
							if (message.isLocationText()) {//本地添加的文本消息才做判断
								for (Message newMessage : list) {
									if (newMessage != null) {
										if (LogUtils.DEBUG) LogUtils.e("clearLocSendMessage index " + index + ", message content--> " + message.getContent() + ", new message content--> " + newMessage.getContent());
										if (message.getContent().equals(newMessage.getContent())) {
											delList.add(index);
											break;
										}
									}
								}
							}
						}
					}
				}
				// removeAll drops every equal Integer, so a position recorded twice, once from
				// sendMsg and once from a resend, goes in full.
				locSendMessageIndexs.removeAll(delList);
				// removed only now, last first, so the indices above still name their messages;
				// the indices left move up past each message removed before them
				Collections.sort(delList, Collections.reverseOrder());
				for (int index : delList) {
					// The loop variable is an int, so this calls remove(int position) and not
					// remove(Object).
					listMessage.remove(index);
				}
				for (int i = 0; i < locSendMessageIndexs.size(); i++) {
					int shift = 0;
					// Example: tracked [2, 8] with delList [5] moves 8 to 7 and keeps 2, since
					// only 5 lies before 8.
					for (int index : delList) {
						shift += index < locSendMessageIndexs.get(i) ? 1 : 0;
					}
					locSendMessageIndexs.set(i, locSendMessageIndexs.get(i) - shift);
				}
			}
			if (LogUtils.DEBUG) LogUtils.e("clearLocSendMessage locSendMessageIndexs size " + locSendMessageIndexs.size());
		}
	}
	
	@Override
	public int getCount() {
		return this.listMessage != null ? this.listMessage.size() : 0;
	}

	@Override
	public Message getItem(int position) {
		// Gives null for a position past the end instead of throwing; callers such as the date
		// logic use position - 1 only when position > 0.
		return this.listMessage != null && position < this.listMessage.size() ? this.listMessage
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the ids change whenever loadMore puts messages in front.
		return position;
	}

	/**
	 * Type 2 is voice and 3 is image, and any other type is shown as text. Folder 1 picks the COM
	 * types, bound with comMember on the left layouts, and any other folder picks the TO types,
	 * bound with the current user. An out-of-range position or a null message gives -1.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < this.listMessage.size()) {
			Message message = this.listMessage.get(position);
			if (message != null) {
				int messageType = message.getType();
				switch (messageType) {
				case 2:// 语音消息
					return message.getFolder() == 1 ? IMsgViewType.IMVT_COM_VOICE_MSG : IMsgViewType.IMVT_TO_VOICE_MSG;
				case 3:// 图片消息
					return message.getFolder() == 1 ? IMsgViewType.IMVT_COM_IMG_MSG : IMsgViewType.IMVT_TO_IMG_MSG;
				default:
					return message.getFolder() == 1 ? IMsgViewType.IMVT_COM_MSG : IMsgViewType.IMVT_TO_MSG;
				}
			}
		}
		return -1;
	}

	@Override
	public int getViewTypeCount() {
		return ITEMCOUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// For -1 nothing is inflated or bound, and convertView is returned as it came.
		final int messageType = getItemViewType(position);
		if (messageType != -1) {
			final Message message = getItem(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				if (messageType == IMsgViewType.IMVT_COM_MSG) {// 其它人的文本消息。
					convertView = mInflater.inflate(R.layout.message_chat_item_text_left, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.sendContent = (TextView) convertView.findViewById(R.id.message_chat_content);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
				} else if (messageType == IMsgViewType.IMVT_TO_MSG) {// 自己的文本消息。
					convertView = mInflater.inflate(R.layout.message_chat_item_text_right, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.sendContent = (TextView) convertView.findViewById(R.id.message_chat_content);
					viewHolder.sendFailureIcon = (ImageView) convertView.findViewById(R.id.btn_message_send_failure);
					viewHolder.sendMsgProgress = (ProgressBar) convertView.findViewById(R.id.send_message_progress);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
				} else if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {// 其它人的语音消息。
					convertView = mInflater.inflate(R.layout.message_chat_item_voice_left, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.sendContent = (TextView) convertView.findViewById(R.id.message_chat_voice_content);
					viewHolder.voiceTime = (TextView) convertView.findViewById(R.id.message_chat_voice_time);
					viewHolder.unreadMessages = (ImageView) convertView.findViewById(R.id.unread_voice_messages);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
				} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {// 自己的语音消息。
					convertView = mInflater.inflate(R.layout.message_chat_item_voice_right, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.sendContent = (TextView) convertView.findViewById(R.id.message_chat_voice_content);
					viewHolder.voiceTime = (TextView) convertView.findViewById(R.id.message_chat_voice_time);
					viewHolder.sendFailureIcon = (ImageView) convertView.findViewById(R.id.btn_message_send_failure);
					viewHolder.sendMsgProgress = (ProgressBar) convertView.findViewById(R.id.send_message_progress);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
				} else if (messageType == IMsgViewType.IMVT_COM_IMG_MSG) {
					convertView = mInflater.inflate(R.layout.message_chat_item_image_left, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
					viewHolder.contentImage = (BubbleImageView) convertView.findViewById(R.id.message_chat_image);
				} else if (messageType == IMsgViewType.IMVT_TO_IMG_MSG) {
					convertView = mInflater.inflate(R.layout.message_chat_item_image_right, null);
					viewHolder = new ViewHolder();
					viewHolder.sendTime = (TextView) convertView.findViewById(R.id.message_chat_send_time);
					viewHolder.userImage = (RecyclingImageView) convertView.findViewById(R.id.message_member_image);
					viewHolder.userName = (TextView) convertView.findViewById(R.id.message_member_name);
					viewHolder.sendFailureIcon = (ImageView) convertView.findViewById(R.id.btn_message_send_failure);
					viewHolder.sendMsgProgress = (ProgressBar) convertView.findViewById(R.id.send_message_progress);
					viewHolder.contentImage = (BubbleImageView) convertView.findViewById(R.id.message_chat_image);
				}
				if (convertView != null) {
					convertView.setTag(viewHolder);
				}
			} else {
				// ListView only hands back a convertView of the same view type, so the cached
				// holder has the fields this branch uses.
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (messageType == IMsgViewType.IMVT_COM_MSG) {// 其它人的文本消息。
				bindTextTypeData(position, viewHolder.sendTime, viewHolder.sendContent, viewHolder.userImage, viewHolder.userName, message, comMember);
			} else if (messageType == IMsgViewType.IMVT_TO_MSG) {// 自己的文本消息。
				// The current user may not have been set when the adapter was built, so it is
				// looked up again here before own rows are bound.
				if (toMember == null) {
					toMember = BaseApplication.getInstance().getCurrentUser();
				}
				bindTextTypeData(position, viewHolder.sendTime, viewHolder.sendContent, viewHolder.userImage, viewHolder.userName, message, toMember);
				// The send state decides between spinner and failure icon. The default case hides
				// both, so a recycled row that was loading or failed is cleared once the message
				// is no longer in either state.
				switch (message.getSendType()) {
				case Message.SEND_LAODING:// 发送中
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					viewHolder.sendMsgProgress.setVisibility(View.VISIBLE);
					break;
				case Message.SEND_FAILURE:// 发送失败
					viewHolder.sendFailureIcon.setVisibility(View.VISIBLE);
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					// The listener reads the message and position from tags rather than from this
					// binding, since the holder and icon are reused for other rows.
					viewHolder.sendFailureIcon.setTag(message);
					viewHolder.sendFailureIcon.setTag(R.id.tag_msg_position, position);
					viewHolder.sendFailureIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Retry: the row goes back to loading at once. The database entry is
							// set to SEND_SUCCESS before resending so it still counts as a local
							// message. The position is tracked again so the next setSendMsgType
							// result lands on this message. The text is then sent through the
							// fragment in fragment_container.
							Object tag = v.getTag();
							if (tag instanceof Message) {
								Message msg = (Message) tag;
								if (msg.getSendType() == Message.SEND_FAILURE) {
									msg.setSendType(Message.SEND_LAODING);
									notifyDataSetChanged();
									//重新发送消息 发送之前更新本地数据库中的数据类型(还是本地发送的消息)
									YouYuanDb db = YouYuanDb.getInstance();
									db.setMsgSendType(msg.getId(), Message.SEND_SUCCESS);
									locSendMessageIndexs.add((Integer) v.getTag(R.id.tag_msg_position));
									MessageContenFragment rightFragment = (MessageContenFragment) context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
									rightFragment.sendMsgToServer(msg.getContent());//发送文本类型的消息
								}
							}
						}
					});
					break;
				default:
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					break;
				}
			} else if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {// 其它人的语音消息。
				bindVoiceTypeData(position, viewHolder.sendTime, viewHolder.sendContent, viewHolder.voiceTime, viewHolder.unreadMessages, viewHolder.userImage, viewHolder.userName, message, comMember, messageType);
			} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {// 自己的语音消息。
				if (toMember == null) {
					toMember = BaseApplication.getInstance().getCurrentUser();
				}
				bindVoiceTypeData(position, viewHolder.sendTime, viewHolder.sendContent, viewHolder.voiceTime, null, viewHolder.userImage, viewHolder.userName, message, toMember, messageType);
				switch (message.getSendType()) {
				case Message.SEND_LAODING:// 发送中
					// The duration label gives way to the spinner or failure icon while sending or
					// failed, and the default case shows it again.
					viewHolder.voiceTime.setVisibility(View.GONE);
					viewHolder.sendMsgProgress.setVisibility(View.VISIBLE);
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					break;
				case Message.SEND_FAILURE:// 发送失败
					viewHolder.voiceTime.setVisibility(View.GONE);
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					viewHolder.sendFailureIcon.setVisibility(View.VISIBLE);
					viewHolder.sendFailureIcon.setTag(message);
					viewHolder.sendFailureIcon.setTag(R.id.tag_msg_position, position);
					viewHolder.sendFailureIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							if (tag instanceof Message) {
								Message msg = (Message) tag;
								if (msg.getSendType() == Message.SEND_FAILURE) {
									msg.setSendType(Message.SEND_LAODING);
									notifyDataSetChanged();
									YouYuanDb db = YouYuanDb.getInstance();
									db.setMsgSendType(msg.getId(), Message.SEND_SUCCESS);
									// The voice retry follows the text retry; it sends the stored
									// voice data and length, and only when that URL is not empty.
									locSendMessageIndexs.add((Integer) v.getTag(R.id.tag_msg_position));
									MessageContenFragment rightFragment = (MessageContenFragment) context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
									String url = msg.getVoiceData();
									if (!StringUtils.isEmpty(url)) {
										rightFragment.sendMsgToServer(url, msg.getVoiceDataLen());
									}
								}
							}
						}
					});
					break;
				default:
					viewHolder.voiceTime.setVisibility(View.VISIBLE);
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					break;
				}
			} else if (messageType == IMsgViewType.IMVT_COM_IMG_MSG) {//其他人图片消息
				bindImageTypeData(position, viewHolder.sendTime, viewHolder.contentImage, viewHolder.userImage, viewHolder.userName, message, comMember);
			} else if (messageType == IMsgViewType.IMVT_TO_IMG_MSG) {//自己图片消息
				if (toMember == null) {
					toMember = BaseApplication.getInstance().getCurrentUser();
				}
				bindImageTypeData(position, viewHolder.sendTime, viewHolder.contentImage, viewHolder.userImage, viewHolder.userName, message, toMember);
				switch (message.getSendType()) {
				case Message.SEND_LAODING:// 发送中
					viewHolder.sendMsgProgress.setVisibility(View.VISIBLE);
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					break;
				case Message.SEND_FAILURE:// 发送失败
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					viewHolder.sendFailureIcon.setVisibility(View.VISIBLE);
					viewHolder.sendFailureIcon.setTag(message);
					viewHolder.sendFailureIcon.setTag(R.id.tag_msg_position, position);
					viewHolder.sendFailureIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							if (tag instanceof Message) {
								Message msg = (Message) tag;
								if (msg.getSendType() == Message.SEND_FAILURE) {
									msg.setSendType(Message.SEND_LAODING);
									notifyDataSetChanged();
									YouYuanDb db = YouYuanDb.getInstance();
									db.setMsgSendType(msg.getId(), Message.SEND_SUCCESS);
									locSendMessageIndexs.add((Integer) v.getTag(R.id.tag_msg_position));
									MessageContenFragment rightFragment = (MessageContenFragment) context.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
									// The thumbnail URL is resent. For an image that never reached
									// the server it can be a local file path, which
									// bindImageTypeData reads from disk.
									Image image = msg.getImage();
									if (image != null) {
										String url = image.getThumbnailUrl();
										if (!StringUtils.isEmpty(url)) {
											rightFragment.sendImageMsgToServer(url);
										}
									}
								}
							}
						}
					});
					break;
				default:
					viewHolder.sendMsgProgress.setVisibility(View.GONE);
					viewHolder.sendFailureIcon.setVisibility(View.GONE);
					break;
				}
			}
		}
		return convertView;
	}

	/**
	 * Shows the default avatar at once, then loads the member's thumbnail into it; the URL is kept
	 * as the view's tag for the image listener. The time header and HTML content follow, and the
	 * avatar click only fetches toMember again when it is null.
	 */
	private void bindTextTypeData(final int position, TextView sendTimeView, TextView sendContentView, RecyclingImageView userImage,TextView userName, Message message, final User member) {
		userImage.setVisibility(View.VISIBLE);
		userName.setVisibility(View.GONE);
		if (member != null) {
			userImage.setVisibility(View.VISIBLE);
			userImage.setImageBitmap(defaultBitmap);
			userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					if (toMember == null) {
						toMember = BaseApplication.getInstance().getCurrentUser();
					}
				}
			});
			Image image = member.getIcon();
			if (image != null) {
				String imageUrl = image.getThumbnailUrl();
				userImage.setTag(imageUrl);
				if (!StringUtils.isEmpty(imageUrl)) {
					BaseApplication.getInstance().getImageLoader().get(imageUrl, VolleyUtil.getImageListener(userImage, defaultBitmap, defaultBitmap), imageWidht, imageHeight, true);
				}
			}
		}
		// previousTime on a row holds the time of the last header shown at or above it. Example:
		// row 0 at 10:00 shows a header and keeps 10:00. Row 1 at 10:03 is 3 minutes from that, so
		// it is hidden and keeps 10:00. Row 2 at 10:07 is 7 minutes from 10:00, so it shows. A
		// header therefore appears after more than 5 minutes since the last header, not since the
		// last message.
		String createDate = message.getDate();
		if (position > 0) {
			Message tempMessage = getItem(position - 1);
			String previousDate = tempMessage.getPreviousTime();
			// A previous row that was never bound, for example one just added by loadMore while
			// scrolling up, has no previousTime yet, so its own date is used.
			if (StringUtils.isEmpty(previousDate)) {
				previousDate = tempMessage.getDate();
			}
			if (!isShowDate(createDate, previousDate)) {
				sendTimeView.setVisibility(View.GONE);
				message.setPreviousTime(previousDate);
			} else {
				sendTimeView.setVisibility(View.VISIBLE);
				String format = "yyyy-MM-dd HH:mm";
				// Today's messages show only the clock time; older ones show the full date.
				if (DateUtils.isToday(createDate)) {
					format = "HH:mm";
				}
				// A date may be stored as a numeric timestamp or as text, so a failed parse falls
				// back to the String overload of getDateFormat.
				try {
					sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
				}
				message.setPreviousTime(createDate);
			}
		} else {
			sendTimeView.setVisibility(View.VISIBLE);
			String format = "yyyy-MM-dd HH:mm";
			if (DateUtils.isToday(createDate)) {
				format = "HH:mm";
			}
			try {
				sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
			}
			message.setPreviousTime(createDate);
		}
		String msgContent = message.getContent();
		if (!StringUtils.isEmpty(msgContent)) {
			// Content is rendered as HTML, and LinkMovementMethod makes links in it clickable.
			sendContentView.setText(Html.fromHtml(msgContent));
			sendContentView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * unreadMessages is null exactly for own rows, and the code below uses that to choose between
	 * the right-side and left-side drawables and play views.
	 */
	private void bindVoiceTypeData(final int position, TextView sendTimeView, TextView sendVoiceContentView, TextView voiceTimeView, ImageView unreadMessages, RecyclingImageView userImage, TextView userName, Message message, final User member, final int messageType) {
		userImage.setVisibility(View.VISIBLE);
		userName.setVisibility(View.GONE);
		if (member != null) {
			userImage.setVisibility(View.VISIBLE);
			userImage.setImageBitmap(defaultBitmap);
			userImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (toMember == null) {
						toMember = BaseApplication.getInstance().getCurrentUser();
					}
				}
			});
			Image image = member.getIcon();
			if (image != null) {
				String imageUrl = image.getThumbnailUrl();
				userImage.setTag(imageUrl);
				if (!StringUtils.isEmpty(imageUrl)) {
					BaseApplication.getInstance().getImageLoader().get(imageUrl, VolleyUtil.getImageListener(userImage, defaultBitmap, defaultBitmap), imageWidht, imageHeight, true);
				}
			}
		}
		String createDate = message.getDate();
		if (position > 0) {
			Message tempMessage = getItem(position - 1);
			String previousDate = tempMessage.getPreviousTime();
			if (StringUtils.isEmpty(previousDate)) {
				previousDate = tempMessage.getDate();
			}
			if (!isShowDate(createDate, previousDate)) {
				sendTimeView.setVisibility(View.GONE);
				message.setPreviousTime(previousDate);
			} else {
				sendTimeView.setVisibility(View.VISIBLE);
				String format = "yyyy-MM-dd HH:mm";
				if (DateUtils.isToday(createDate)) {
					format = "HH:mm";
				}
				try {
					sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
				}
				message.setPreviousTime(createDate);
			}
		} else {
			sendTimeView.setVisibility(View.VISIBLE);
			String format = "yyyy-MM-dd HH:mm";
			if (DateUtils.isToday(createDate)) {
				format = "HH:mm";
			}
			try {
				sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
			}
			message.setPreviousTime(createDate);
		}
		if (unreadMessages != null) {
//语音未读消息状态处理
			boolean isUnread = message.isAudioUnread();
			// the flag is set once the voice is played: until then the mark shows
			unreadMessages.setVisibility(isUnread ? View.INVISIBLE : View.VISIBLE);
			// These tags carry the row's state into the click listener, which reads the same keys
			// back from the view it is given.
			sendVoiceContentView.setTag(R.id.tag_is_unread, isUnread);
			sendVoiceContentView.setTag(R.id.tag_unread_view, unreadMessages);
		}
		sendVoiceContentView.setTag(R.id.tag_position, position);
		// This is the row playing now or played last; it is bound again after scrolling or after
		// notifyDataSetChanged.
		if (position == currentPlayVoicePosition) {
			AnimationDrawable animDrawable = null;
			if (unreadMessages == null) {
				animDrawable = (AnimationDrawable) context.getResources().getDrawable(R.anim.message_play_right_voice_anim_list);
			} else {
				animDrawable = (AnimationDrawable) context.getResources().getDrawable(R.anim.near_topic_voice_anim_list);
			}
			if (currentAnimDrawable != null && currentAnimDrawable.isRunning()) {
				// the voice still plays: its row, bound again, shows it playing, and a tap on it
				// stops it
				if (unreadMessages == null) {
					currentRightPlayAnimView = sendVoiceContentView;
					sendVoiceContentView.setCompoundDrawablesWithIntrinsicBounds(null, null, currentAnimDrawable, null);
				} else {
					currentPlayAnimView = sendVoiceContentView;
					sendVoiceContentView.setCompoundDrawablesWithIntrinsicBounds(currentAnimDrawable, null, null, null);
				}
			} else {
				if (currentAnimDrawable != null) {
					currentAnimDrawable.start();
				}
				currentAnimDrawable = animDrawable;
			}
		} else {
			if (unreadMessages == null) {
				sendVoiceContentView.setCompoundDrawablesWithIntrinsicBounds(null, null, defaultRightDrawable, null);
			} else {
				sendVoiceContentView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
			}
		}
		final String audioUrl = message.getVoiceData();
		sendVoiceContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records which side was tapped last, so stopAudio knows which of the two current
				// views to reset when playback ends.
				mMsgType = messageType;
				String voiceUrl = audioUrl;
				// Own voice messages play the recorded local file when one with the same file name
				// still exists; otherwise the stored URL is played.
				if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {//自己的语音消息(检测本地语音文件是否存在)
					String fileName = FileUtils.getFileName(voiceUrl);
					String localFilePath = RecordFileOperator.getInstance().isExistLocalVoiceFile(fileName);
					if (LogUtils.DEBUG) LogUtils.w("testVoice", "自己发出去的语音文件路径：" + voiceUrl + ", 文件名称：" + fileName + ", 本地语音文件路径：" + localFilePath);
					if (!StringUtils.isEmpty(localFilePath)) {
						voiceUrl = localFilePath;
					}
				}
				// Same row tapped again: while playing, the tap stops the animation, restores the
				// icon and stops the player. Once stopped or finished, the same drawable is put
				// back on the view and started, and the voice plays again.
				if (position == currentPlayVoicePosition) {
					if (currentAnimDrawable != null && currentAnimDrawable.isRunning()) {
						currentAnimDrawable.stop();
						if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {
							if (currentPlayAnimView != null) {
								currentPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
							}
						} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {
							if (currentRightPlayAnimView != null) {
								currentRightPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(null,null, defaultRightDrawable, null);
							}
						}
						context.stop();
					} else if (currentAnimDrawable != null) {
						if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {
							if (currentPlayAnimView != null) {
								currentPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(currentAnimDrawable, null, null, null);
							}
						} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {
							if (currentRightPlayAnimView != null) {
								currentRightPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(null,null, currentAnimDrawable, null);
							}
						}
						if (!StringUtils.isEmpty(voiceUrl)) {
							currentAnimDrawable.start();
							context.play(voiceUrl);
						}
					}
				} else {
					// A different row: any running playback is stopped and both current views are
					// reset and cleared before the new row takes over.
					if (currentAnimDrawable != null && currentAnimDrawable.isRunning()) {
						if (currentPlayAnimView != null) {
							currentPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
							currentPlayAnimView = null;
						}
						if (currentRightPlayAnimView != null) {
							currentRightPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(null, null, defaultRightDrawable, null);
							currentRightPlayAnimView = null;
						}
						currentAnimDrawable.stop();
						context.stop();
					}
					if (StringUtils.isEmpty(voiceUrl)) {
						LogUtils.d("语音url为空");
					} else {
						// The unread view tag is set only on rows from the other party, so null
						// here means an own row and the right-side animation.
						Object unreadMessages = v.getTag(R.id.tag_unread_view);
						TextView currentTextView = (TextView) v;
						AnimationDrawable animDrawable = null;
						if (unreadMessages == null) {
							animDrawable = (AnimationDrawable) context.getResources().getDrawable(R.anim.message_play_right_voice_anim_list);
							currentRightPlayAnimView = currentTextView;
							currentTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, animDrawable, null);
						} else {
							animDrawable = (AnimationDrawable) context.getResources().getDrawable(R.anim.near_topic_voice_anim_list);
							currentPlayAnimView = currentTextView;
							currentTextView.setCompoundDrawablesWithIntrinsicBounds(animDrawable, null, null, null);
						}
						currentAnimDrawable = animDrawable;
						if (position != currentPlayVoicePosition) {
							animDrawable.start();
						} else {
							if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {
								currentPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable,null, null, null);
							} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {
								currentRightPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(null, null,
										defaultRightDrawable, null);
							}
						}
						// Read back from the view's tag; it equals this row's position as bound,
						// and it marks the row as the current one.
						currentPlayVoicePosition = (Integer) v.getTag(R.id.tag_position);
						context.play(voiceUrl);
						// Starting a voice counts as hearing it. When the flag was still false,
						// the mark is hidden and the flag is set on the item, so rebinding keeps
						// the mark hidden.
						if (unreadMessages instanceof ImageView) {
							boolean isUnread = (Boolean) v.getTag(R.id.tag_is_unread);
							if (!isUnread) {
								ImageView ivUnread = (ImageView) unreadMessages;
								ivUnread.setVisibility(View.INVISIBLE);
								getItem(currentPlayVoicePosition).setAudioUnread(true);
							}
						}
					}
				}
			}
		});
		// The bubble grows 1 dp per unit of length plus 10 dp. Example: length 6 on a left row
		// gives right padding 30 dp plus dp2px(16), and the label reads 6''. A length of 0 or less
		// leaves padding and label unchanged.
		long voiceLength = message.getVoiceDataLen();
		if (voiceLength > 0) {
			// 语音越长，气泡内边距越大
			if (messageType == IMsgViewType.IMVT_COM_VOICE_MSG) {
				int defaultLeft = Tools.dp2px(20);
				int defaultTop = Tools.dp2px(0);
				int defaultRight = Tools.dp2px(30);
				int defaultBottom = Tools.dp2px(0);
				sendVoiceContentView.setPadding(defaultLeft, defaultTop, defaultRight + Tools.dp2px(10L + voiceLength), defaultBottom);
			} else if (messageType == IMsgViewType.IMVT_TO_VOICE_MSG) {
				int defaultLeft = Tools.dp2px(30);
				int defaultTop = Tools.dp2px(0);
				int defaultRight = Tools.dp2px(20);
				int defaultBottom = Tools.dp2px(0);
				sendVoiceContentView.setPadding(defaultLeft + Tools.dp2px(10L + voiceLength), defaultTop, defaultRight, defaultBottom);
			}
			voiceTimeView.setText(voiceLength + "''");
		}
	}

	private void bindImageTypeData(final int position, TextView sendTimeView, final BubbleImageView contentImage, RecyclingImageView userImage, TextView userName, Message message, User member) {
		userImage.setVisibility(View.VISIBLE);
		userName.setVisibility(View.GONE);
		if (member != null) {
			userImage.setVisibility(View.VISIBLE);
			userImage.setImageBitmap(defaultBitmap);
			Image image = member.getIcon();
			if (image != null) {
				String imageUrl = image.getThumbnailUrl();
				userImage.setTag(imageUrl);
				if (!StringUtils.isEmpty(imageUrl)) {
					BaseApplication.getInstance().getImageLoader().get(imageUrl, VolleyUtil.getImageListener(userImage, defaultBitmap, defaultBitmap), imageWidht, imageHeight, true);
				}
			}
		}
		String createDate = message.getDate();
		if (position > 0) {
			Message tempMessage = getItem(position - 1);
			String previousDate = tempMessage.getPreviousTime();
			if (StringUtils.isEmpty(previousDate)) {
				previousDate = tempMessage.getDate();
			}
			if (!isShowDate(createDate, previousDate)) {
				sendTimeView.setVisibility(View.GONE);
				message.setPreviousTime(previousDate);
			} else {
				sendTimeView.setVisibility(View.VISIBLE);
				String format = "yyyy-MM-dd HH:mm";
				if (DateUtils.isToday(createDate)) {
					format = "HH:mm";
				}
				try {
					sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
				}
				message.setPreviousTime(createDate);
			}
		} else {
			sendTimeView.setVisibility(View.VISIBLE);
			String format = "yyyy-MM-dd HH:mm";
			if (DateUtils.isToday(createDate)) {
				format = "HH:mm";
			}
			try {
				sendTimeView.setText(DateUtils.getDateFormat(Long.parseLong(createDate),format));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				sendTimeView.setText(DateUtils.getDateFormat(createDate,format));
			}
			message.setPreviousTime(createDate);
		}
		final Image image = message.getImage();
		if (image != null) {
			String imageUrl = image.getThumbnailUrl();
			contentImage.setTag(imageUrl);
			if (!StringUtils.isEmpty(imageUrl)) {
				if (imageUrl.startsWith("http://")) {
					BaseApplication.getInstance().getPhotoAlbumImgLoader().get(imageUrl, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// a view bound since to another message keeps that one's picture
							if (!imageUrl.equals(contentImage.getTag())) {
								return;
							}
							contentImage.setImageBitmap(contentImageBitmap);
							if (LogUtils.DEBUG) LogUtils.e("contentImage", position + " = 下载图片onErrorResponse：" + contentImageBitmap);
						}
						@Override
						public void onResponse(ImageLoader.ImageContainer response,boolean isImmediate) {
							// Same tag check as in onErrorResponse. A null bitmap, which the
							// loader can deliver before the download completes, shows the default
							// picture.
							if (!imageUrl.equals(contentImage.getTag())) {
								return;
							}
							Bitmap bitmap = response.getBitmap();
							if (LogUtils.DEBUG) LogUtils.e("contentImage", position + " = 下载图片bitmap：" + bitmap);
							if (bitmap != null) {
								contentImage.setImageBitmap(bitmap);
								if (LogUtils.DEBUG) LogUtils.w("contentImage", position + " = 下载图片contentImageBitmap：" + contentImageBitmap);
							} else {
								contentImage.setImageBitmap(contentImageBitmap);
								if (LogUtils.DEBUG) LogUtils.e("contentImage", position + " = 下载图片contentImageBitmap：" + contentImageBitmap);
							}
						}
					});
					if (LogUtils.DEBUG) LogUtils.e("contentImage", position + " = 下载图片imageUrl：" + imageUrl);
				} else {
					Bitmap b = ImageUtil.getBitmapFromFile(imageUrl,contentImageWidth, contentImageWidth);
					contentImage.setImageBitmap(b);
				}
			}
		}
		// Tapping opens ImagePreviewActivity with a one-item list holding this message's image,
		// passing contentImageWidth for both size extras.
		contentImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mContext != null) {
					ArrayList<Image> imgs = new ArrayList<Image>();
					imgs.add(image);
					Intent intent = new Intent(BaseApplication.getInstance(), ImagePreviewActivity.class);
					intent.putExtra("imageHidth", contentImageWidth);
					intent.putExtra("imageWidth", contentImageWidth);
					intent.putExtra("listImage", imgs);
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * @Title: isShowDate
	 * @Description: 判断是否该显示时间
	 * @param start
	 * @param end
	 * @return boolean
	 */
	private boolean isShowDate(String start, String end) {
		// start is the row's own date and end is the previous header time; each is parsed as a
		// number first, with the String overload used otherwise. Exactly 5 minutes, for example
		// 10:00 to 10:05, still hides the header.
		long minutes = 0;
		try {
			minutes = DateUtils.getIntervalMinutes(Long.parseLong(start), Long.parseLong(end));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			minutes = DateUtils.getIntervalMinutes(start, end);
		}
		return minutes > 5;
	}

	/**
	 * Stops only the animation; the icon, the player and the current position stay as they are.
	 */
	public void onStopPlayAnim() {
		if (currentAnimDrawable != null && currentAnimDrawable.isRunning()) {
			currentAnimDrawable.stop();
		}
	}
	
	/**
	 * Only the messages are cleared; tracked send positions and playback state are kept, and no
	 * notify is made.
	 */
	public void clearData() {
		this.listMessage.clear();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
//播放语音播放完
		this.stopAudio();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {	}

	/**
	 * Stops and releases the activity's player. Returning false marks the error as unhandled, so
	 * MediaPlayer goes on to call its completion listener.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.stopAudio();
		if (context != null) {
			context.release();
		}
		return false;
	}

	@Override
	public void rebackDefaultStatus() {
		this.stopAudio();
	}
	
	/**
	 * Player callbacks may come off the UI thread, so the animation stop and icon reset are posted
	 * to it, while the player stop runs at once. currentPlayVoicePosition stays set, so the next
	 * tap on that row replays it.
	 */
	private void stopAudio() {
		if (context != null) {
			context.stop();
			if (currentAnimDrawable != null) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						currentAnimDrawable.stop();
						if (mMsgType == IMsgViewType.IMVT_COM_VOICE_MSG) {
							if (currentPlayAnimView != null) {
								currentPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(defaultDrawable, null, null, null);
							}
						} else if (mMsgType == IMsgViewType.IMVT_TO_VOICE_MSG) {
							if (currentRightPlayAnimView != null) {
								currentRightPlayAnimView.setCompoundDrawablesWithIntrinsicBounds(null,null, defaultRightDrawable, null);
							}
						}
					} 
				});
			}
		}
	}
	
	/**
	 * Stays 0 until the first voice tap, so stopAudio before then stops the animation without
	 * resetting either view.
	 */
	private int mMsgType = 0;

	/**
	 * The same activity as context; the image click listener starts the preview from it.
	 */
	private MessageContentActivity mContext;
}
