/*
 * Runs a chat screen with one user: text, picture and voice input are all handed to the hosted
 * MessageContenFragment, each tagged with the sendMsgType read from the launching intent. onCreate
 * reads the "user" extra before initTitle, because initTitle uses it to set the title and mUid and
 * then marks that conversation read. initView registers this activity on the event bus, and
 * onDestroy unregisters it. Voice clips are not sent from the touch handler. The recording dialog
 * reports back through EventRecordStatus and EventRecordComplete, which reach the
 * onEventMainThread methods, and the completed clip is forwarded to the fragment. isShowVoice
 * keeps the icon, the hold-to-talk button and the text field in step.
 */
package com.app.ui.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.constants.UmengEvent;
import com.app.db.YouYuanDb;
import com.app.listener.EventRecordComplete;
import com.app.listener.EventRecordStatus;
import com.app.model.User;
import com.app.ui.MediaPlayerActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.ui.fragment.MessageContenFragment;
import com.app.util.EventBusHelper;
import com.app.util.LogUtils;
import com.app.util.Tools;
import com.app.util.string.StringUtils;
import com.app.widget.InsertPictureDialog;
import com.app.widget.RecordVoiceDialog;
import com.app.widget.Toast;

import java.util.ArrayList;

/**
 * 消息详情界面-->聊天界面
 * 
 */
public class MessageContentActivity extends MediaPlayerActivity implements View.OnClickListener {

	/**
	 * Passed unchanged as the last argument of every fragment send call, via sendMsgType.
	 */
	public static final int SEND_MSG_TYPE_REPLY = 0;
	public static final int SEND_MSG_TYPE_DIRECTLY = 1;

	private TextView sendView;
	private EditText editText;
	private ImageView voiceIView;
	private Button voiceHintBtn;
	private ImageView addImgView;
	/**
	 * True while the text field is showing and the icon offers voice. A voice_img click then
	 * switches to voice mode, and the flag flips after each toggle.
	 */
	private boolean isShowVoice = true;

	/** 信息内容界面Fragment */
	private MessageContenFragment messageContenFragment;
	/**
	 * Used both as the transaction tag and as the key getFragmentByTag matches to build the
	 * fragment.
	 */
	private final String FLAG_MESSAGE_CONTEN_FRAGMENT = "MessageContenFragment";

	// 录音dialog
	private RecordVoiceDialog voiceDialog;

	/**
	 * 发送消息的方式是回复还是直接发送,0 ：回复，1：直接发送
	 */
	private int sendMsgType = SEND_MSG_TYPE_DIRECTLY;

	/**
	 * Kept so later status messages replace the text of one centered toast instead of creating a
	 * new one each time.
	 */
	private Toast toastRemaining;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_content_layout);
		// May be null when the extra is missing; initTitle checks for that and then leaves mUid at
		// 0.
		mUserBase = (User) getIntent().getSerializableExtra("user");
		sendMsgType = getIntent().getIntExtra("sendMsgType",
				SEND_MSG_TYPE_DIRECTLY);
		UmengEvent.onEvent(UmengEvent.CHATVIEW_VIEW);
		initTitle();
		showLoadingDialog("正在加载数据");
		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Tools.hideSystemSoftInputKeyboard(editText);
		// Any exception from unregistering is swallowed so destroy always finishes.
		try {
			EventBusHelper.getDefault().unregister(this);
		} catch (Exception e) {
		}
	}

	private User mUserBase;

	/**
	 * Stays 0 when no user was passed, and setRead is still called with that 0.
	 */
	private long mUid;

	private void initTitle() {
		ActionBarFragment fragmentActionBarContainer = (ActionBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.message_chat_list_action_bar_fragment);
		if (null != mUserBase) {
			String nickName = mUserBase.getName();
			if (!StringUtils.isEmpty(nickName)) {
				fragmentActionBarContainer.setTitleName(nickName);
			}
			mUid = mUserBase.getId();
		}
		fragmentActionBarContainer.setLeftBtnImage(R.drawable.btn_back,
				new ActionBarFragment.IActionBarLeftOnClickListener() {

					@Override
					public void onClick(View view) {
						Tools.hideSystemSoftInputKeyboard(editText);
						finish();
					}
				});
		/* 设置最后一条未读消息为已读 */
		YouYuanDb youYuanDb = YouYuanDb.getInstance();
		youYuanDb.setRead(mUid);
	}

	private void initView() {
		EventBusHelper.getDefault().register(this);
		// fragment 添加
		addFragment(FLAG_MESSAGE_CONTEN_FRAGMENT, R.id.fragment_container);

		voiceIView = (ImageView) findViewById(R.id.voice_img);
		voiceIView.setOnClickListener(this);
		voiceHintBtn = (Button) findViewById(R.id.voice_hint_btn);
		voiceHintBtn.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The dialog is created lazily on the first touch and reused afterwards.
				// EventRecordComplete relies on it existing.
				if (voiceDialog == null) {
					voiceDialog = new RecordVoiceDialog(MessageContentActivity.this);
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					User currentUser = BaseApplication.getInstance()
							.getCurrentUser();
					if (currentUser != null) {
						// The recording name is the current user id, "_", then the current millis,
						// e.g. id 42 gives "42_" followed by the time. With no current user no
						// dialog opens.
						voiceDialog.show(currentUser.getId() + "_"
								+ System.currentTimeMillis());
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Releasing the finger dismisses a dialog that is still open.
					if (voiceDialog.isShowing()) {
						voiceDialog.dismiss();
					}
				}
				// Returning false leaves the button's normal touch handling in place.
				return false;
			}
		});
		editText = (EditText) findViewById(R.id.edit_text);
		editText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lifting a finger on the field always returns to text mode and sets isShowVoice
				// so the next icon click goes to voice.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					voiceIView.setImageResource(R.drawable.btn_voice_selector);
					voiceHintBtn.setVisibility(View.GONE);
					editText.setVisibility(View.VISIBLE);
					isShowVoice = true;
					Tools.showSystemSoftInputKeyboard(editText);
				}
				return false;
			}
		});
		addImgView = (ImageView) findViewById(R.id.add_img);
		addImgView.setOnClickListener(this);
		sendView = (TextView) findViewById(R.id.send_btn);
		sendView.setOnClickListener(this);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (LogUtils.DEBUG) {
					LogUtils.e("setOnEditorActionListener 点击键盘发送actionId "
							+ actionId
							+ ",  event "
							+ (event != null ? event.getKeyCode() : "null"));
				}
				// The IME search action, Enter or D-pad center hides the keyboard and runs the
				// same path as tapping the send button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER))) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					sendView.performClick();
				}
				return false;
			}
		});
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The send button is visible only while the field holds at least one character.
				if (s != null && s.length() > 0) {
					sendView.setVisibility(View.VISIBLE);
				} else {
					sendView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 添加fragment
	 */
	private void addFragment(String flag, int container) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		// Each call builds a new fragment through getFragmentByTag and replaces whatever the
		// container held. An unrecognised tag yields null.
		trans.replace(container, getFragmentByTag(flag), flag);
		try {
			// Allows the commit even after state was saved; an IllegalStateException is only
			// printed.
			trans.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private Fragment getFragmentByTag(String flag) {
		Fragment fragment = null;
		if (FLAG_MESSAGE_CONTEN_FRAGMENT.equals(flag)) {
			// Storing the new instance here is what gives the click and event handlers a fragment
			// to send through.
			messageContenFragment = new MessageContenFragment();
			fragment = messageContenFragment;
		}
		return fragment;
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();

		if (vId == R.id.voice_img) {
			if (isShowVoice) {
				voiceIView.setImageResource(R.drawable.btn_soft_selector);
				voiceHintBtn.setVisibility(View.VISIBLE);
				editText.setVisibility(View.GONE);
				sendView.setVisibility(View.GONE);
				Tools.hideSystemSoftInputKeyboard(editText);
			} else {
				voiceIView.setImageResource(R.drawable.btn_voice_selector);
				voiceHintBtn.setVisibility(View.GONE);
				editText.setVisibility(View.VISIBLE);
				// The TextWatcher only fires on edits, so on returning to text mode the send
				// button is restored from the text already there.
				String temp = editText.getText().toString();
				if (!StringUtils.isEmpty(temp)) {
					sendView.setVisibility(View.VISIBLE);
				} else {
					sendView.setVisibility(View.GONE);
				}
				Tools.showSystemSoftInputKeyboard(editText);
			}
			isShowVoice = !isShowVoice;
		} else if (vId == R.id.edit_text) {
			voiceIView.setImageResource(R.drawable.btn_voice_selector);
			voiceHintBtn.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			isShowVoice = true;
			Tools.showSystemSoftInputKeyboard(editText);
		} else if (vId == R.id.send_btn) {
			voiceIView.setImageResource(R.drawable.btn_voice_selector);
			voiceHintBtn.setVisibility(View.GONE);
			if (editText != null) {
				editText.setVisibility(View.VISIBLE);
			}
			// The send button is hidden before validation, and the text is not cleared here.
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
			if (messageContenFragment != null) {
				// The message is sent only when Tools.isFastDoubleClick(2000L) returns false, so a
				// second tap inside that window does nothing.
				if (!Tools.isFastDoubleClick(2000L)) {
					messageContenFragment.sendMessage(editText.getText()
							.toString(), sendMsgType);
					UmengEvent.onEvent(UmengEvent.CHATVIEW_SEND_TEXT);
				}
			}
			isShowVoice = true;
		} else if (vId == R.id.add_img) {
			showInsertPictureDialog(
					1,
					new InsertPictureDialog.InsertionPictureOnFinishListener() {

						@Override
						public void onAddImageFinish(String imageUrl,
								Bitmap mBitmap) {
							if (messageContenFragment != null) {
								messageContenFragment.sendImageMessage(
										imageUrl, sendMsgType);
								UmengEvent.onEvent(UmengEvent.CHATVIEW_SEND_IMAGE);
							}
						}

						// From a list of picked images only the first is sent; a null or empty
						// list sends nothing.
						@Override
						public void onAddImageFinish(ArrayList<String> listImage) {
							if (listImage != null && listImage.size() > 0) {
								String imageUrl = listImage.get(0);
								if (messageContenFragment != null) {
									messageContenFragment.sendImageMessage(
											imageUrl, sendMsgType);
									UmengEvent.onEvent(UmengEvent.CHATVIEW_SEND_IMAGE);
								}
							}
						}
					});
		}
	}

	/**
	 * 清空所编辑的文本
	 */
	public void clearEditText() {
		if (editText != null) {
			editText.setText("");
		}
	}

	/**
	 * The first call creates a centered toast; later calls only change its text before showing it
	 * again.
	 */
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
	 * Receives recording status events on the main thread and shows their text in the shared
	 * toast.
	 */
	public void onEventMainThread(EventRecordStatus erd) {
		if (erd != null) {
			noticeAudioMsg(erd.msg);
		}
	}

	public void onEventMainThread(EventRecordComplete erd) {
		if (erd != null) {
			// When the recorder finished on its own, auto is true and the dialog that the touch
			// handler opened is closed here.
			if (erd.auto) {
				voiceDialog.dismiss();
			}
			if (messageContenFragment != null) {
				messageContenFragment.sendVoiceMessage(erd.filePath,
						erd.timeLength, sendMsgType);
				UmengEvent.onEvent(UmengEvent.CHATVIEW_SEND_VOICE);
			}
		}
	}

}
