/*
 * Lets the user edit either the nickname or the signature; the "modifyType" extra chooses which
 * and "modifyText" pre-fills the field. A counter under the field is rebuilt on every edit. The
 * confirm button checks the text and sends the matching request with this activity as callback.
 * onResponeStart, onSuccess and onFailure then drive the loading dialog, update the current user,
 * post refresh events and close the screen. newText carries the submitted text from the click to
 * onSuccess.
 */
package com.app.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.EventUpdateMyInfo;
import com.app.model.User;
import com.app.model.request.SetNicknameRequest;
import com.app.model.request.SetSignRequest;
import com.app.model.response.SetNicknameResponse;
import com.app.model.response.SetSignResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;

/**
 * 修改我的信息界面
 * 
 */
public class ModifyMyInfoActivity extends BaseActivity implements
		ResponeCallBack {

	/** 修改昵称 */
	public static final int MODIFY_NICK_NAME = 1;
	/** 修改个性签名 */
	public static final int MODIFY_SIGN = 2;

	/**
	 * Static, so it holds whatever the most recent onCreate read. initActionBar must run after it
	 * is set here.
	 */
	private static int modifyType = MODIFY_NICK_NAME;

	private EditText contactText;

	/**
	 * Also used as the toast shown when confirm is pressed on an empty field; stays null for any
	 * other modifyType.
	 */
	private String hint = null;

	/**
	 * Set on confirm and read in onSuccess. It is cleared only after a successful update.
	 */
	private String newText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_my_info_layout);
		modifyType = getIntent().getIntExtra("modifyType", MODIFY_NICK_NAME);
		String modifyText = getIntent().getStringExtra("modifyText");
		initActionBar();
		contactText = (EditText) findViewById(R.id.modify_content);
		if (modifyType == MODIFY_NICK_NAME) {
			hint = "请输入昵称";
		} else if (modifyType == MODIFY_SIGN) {
			hint = "请输入您的个性签名";
		}
		contactText.setHint(hint);
		contactText.setText(modifyText);
		if (!StringUtils.isEmpty(modifyText)) {
			// Puts the cursor after the pre-filled text.
			contactText.setSelection(modifyText.length());
		}
		final TextView textLengthView = (TextView) findViewById(R.id.modify_lines);
		textLengthView.setVisibility(View.VISIBLE);
		String lines;
		if (modifyType == MODIFY_NICK_NAME) {
			lines = getString(R.string.str_lines_name);
		} else {
			// Every type other than nickname uses the signature counter format.
			lines = getString(R.string.str_lines_sign);
		}
		final String format = lines;
		final int numColor = Color.parseColor("#fe7c91");
		String currentLength = String.valueOf(0);
		String text = String.format(format, currentLength);
		// The span colors the first currentLength.length() characters, e.g. one character for "0"
		// and two for 12. The count is highlighted only when the format starts with its
		// placeholder.
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		//设置字数部分的前景色
		style.setSpan(new ForegroundColorSpan(numColor),0,currentLength.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textLengthView.setText(style);
		contactText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Recomputed from s.length() on every edit, counting chars, so the counter always
				// matches the field.
				String currentLength = String.valueOf(s.length());
				String text = String.format(format, currentLength);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				//设置字数部分的前景色
				style.setSpan(new ForegroundColorSpan(numColor),0,currentLength.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				textLengthView.setText(style);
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

	private void initActionBar() {
		String title = "";
		if (modifyType == MODIFY_NICK_NAME) {
			title = "我的昵称";
		} else if (modifyType == MODIFY_SIGN) {
			title = "我的签名";
		}
		ActionBarFragment fragmentActionBarContainer = (ActionBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.modify_my_info_action_bar_fragment);

		fragmentActionBarContainer.setTitleName(title);

		fragmentActionBarContainer.setLeftBtnImage(R.drawable.btn_back,
				new ActionBarFragment.IActionBarLeftOnClickListener() {

					@Override
					public void onClick(View view) {
						finish();
					}
				});

		fragmentActionBarContainer.setRightBtnName("确定",
				new ActionBarFragment.IActionBarRightBtnOnClickListener() {

					@Override
					public void onClick(View view) {
						newText = contactText.getText().toString();
						if (StringUtils.isEmpty(newText)) {
							Tools.showToast(hint);
							return;
						} else {
							if (modifyType == MODIFY_NICK_NAME) { // 设置昵称
								// The limits are counted in chars: more than 10 for a nickname or
								// more than 30 for a signature shows a toast and sends nothing.
								if (newText.length() > 10) {
									Tools.showToast("昵称不能超过10个字符");
									return;
								}
								SetNicknameRequest setNicknameRequest = new SetNicknameRequest(
										newText);
								RequestApiData.getInstance().setNickname(setNicknameRequest,
										SetNicknameResponse.class,
										ModifyMyInfoActivity.this);
							} else if (modifyType == MODIFY_SIGN) { // 设置签名
								if (newText.length() > 30) {
									Tools.showToast("签名不能超过30个字符");
									return;
								}
								SetSignRequest setSignRequest = new SetSignRequest(
										newText);
								RequestApiData.getInstance().setSign(setSignRequest,
										SetSignResponse.class,
										ModifyMyInfoActivity.this);
							}
						}
					}
				});

		fragmentActionBarContainer.setRightBtnMarginRight(Tools.dp2px(20));
	}

	@Override
	public void onResponeStart(String apiStr) {
		// The apiStr keys "setNickname" and "setSign" pick the loading message. Other keys show no
		// dialog.
		if ("setNickname".equals(apiStr)) {
			showLoadingDialog("正在设置昵称");
		} else if ("setSign".equals(apiStr)) {
			showLoadingDialog("正在设置签名");
		}
	}

	@Override
	public void onLoading(String apiStr, long count, long current) {

	}

	@Override
	public void onSuccess(String apiStr, Object obj) {
		// The dialog is dismissed first so it closes whatever the response holds.
		dismissLoadingDialog();
		if ("setNickname".equals(apiStr)) {
			if (obj instanceof SetNicknameResponse) {
				SetNicknameResponse response = (SetNicknameResponse) obj;
				// Only state 1 updates the local user. Any other state tells of the failure and
				// leaves the screen open.
				if (response.getState() == 1) {
					if (!StringUtils.isEmpty(newText)) {
						BaseApplication baseApplication = BaseApplication
								.getInstance();
						User currentUser = baseApplication.getCurrentUser();
						if (currentUser != null) {
							currentUser.setNickName(newText);
						} else {
							// With no current user it returns without a toast or finish, leaving
							// the screen open.
							return;
						}
						// Only the nickname path also posts EventRefreshNearTopic. Both paths post
						// EventUpdateMyInfo before finishing.
						EventBusHelper.getDefault()
								.post(new EventRefreshNearTopic());
						Tools.showToast("设置昵称成功");
						newText = null;
						EventBusHelper.getDefault()
								.post(new EventUpdateMyInfo());
						finish();
					} else {
						Tools.showToast("设置昵称失败");
					}
				} else {
					Tools.showToast("设置昵称失败");
				}
			}
		} else if ("setSign".equals(apiStr)) {
			if (obj instanceof SetSignResponse) {
				SetSignResponse response = (SetSignResponse) obj;
				if (response.getState() == 1) {
					if (!StringUtils.isEmpty(newText)) {
						BaseApplication baseApplication = BaseApplication
								.getInstance();
						User currentUser = baseApplication.getCurrentUser();
						if (currentUser != null) {
							currentUser.setSign(newText);
						} else {
							return;
						}
						Tools.showToast("设置签名成功");
						newText = null;
						EventBusHelper.getDefault()
								.post(new EventUpdateMyInfo());
						finish();
					} else {
						Tools.showToast("设置签名失败");
					}
				} else {
					Tools.showToast("设置签名失败");
				}
			}
		}
	}

	@Override
	public void onFailure(String apiStr, Throwable error, int errorNo,
			String strMsg) {
		// The server's message is shown and the screen stays open, so the user can edit and
		// confirm again.
		Tools.showToast(strMsg);
		dismissLoadingDialog();
	}

}
