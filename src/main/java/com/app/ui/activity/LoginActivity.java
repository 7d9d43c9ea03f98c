/*
 * Signs a user in with a phone number and an SMS verification code. Requesting a code disables the
 * button and starts a 60-second countdown that re-posts a runnable once a second, measured with
 * the monotonic elapsed-realtime clock. Submitting sends both values to the login API, and results
 * come back through the ResponeCallBack methods, which branch on the API name. A successful login,
 * or a successful nickname update, posts login and refresh events, returns RESULT_OK and finishes.
 * onDestroy cancels this activity's requests and the countdown.
 */
package com.app.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.listener.EventLoginSuccess;
import com.app.listener.EventRefreshNearTopic;
import com.app.model.User;
import com.app.model.request.SendSmsVerifyRequest;
import com.app.model.request.SetNicknameRequest;
import com.app.model.request.UserLoginRequest;
import com.app.model.response.SendSmsVerifyResponse;
import com.app.model.response.SetNicknameResponse;
import com.app.model.response.UserLoginResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.EditTextDialog;

public class LoginActivity extends BaseActivity implements ResponeCallBack {

	/**
	 * Length of the resend lockout in milliseconds, counted from the moment the code was
	 * requested.
	 */
	private final static long DELTA = 60 * 1000L;

	private Button getVerifyCode = null;
	private EditText inputVerifyCode = null;
	private EditText inputPhone = null;
	/**
	 * Elapsed-realtime timestamp of the last code request; the countdown subtracts it from the
	 * current clock.
	 */
	private long elapsedtime = 0;
	private Handler mHandler = null;
	/**
	 * Holds the nickname sent in the last setNickname request, so the response handler can copy it
	 * onto the current user.
	 */
	private String nickName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		initActionBar();
		init();
	}
	
	private void initActionBar() {
		ActionBarFragment f = (ActionBarFragment) this
				.getSupportFragmentManager().findFragmentById(
						R.id.login_action_bar_fragment);
		
		// The title and back-button handler are set on an ActionBarFragment that the layout must
		// contain under login_action_bar_fragment.
		f.setTitleName("来到附近+");
		f.setLeftBtnImage(R.drawable.btn_back,
				new ActionBarFragment.IActionBarLeftOnClickListener() {
					@Override
					public void onClick(View v) {
						LoginActivity.this.finish();
					}
				});
	}
	
	@Override
	protected void onDestroy() {
		RequestApiData.getInstance().cancelAllTask(this);
		// the SMS countdown stops with the screen
		if (mHandler != null) {
			mHandler.removeCallbacks(mRefreshRunnable);
		}
		super.onDestroy();
	}

	private void init() {
		
		inputPhone = (EditText) findViewById(R.id.login_input_phone);
		inputVerifyCode = (EditText) findViewById(R.id.login_input_verify_code);
		
		getVerifyCode = (Button) findViewById(R.id.login_get_verify_code);
		getVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getValidateCode();
			}
		});
		
		Button btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Both fields are checked only for being empty; any other format checks are left
				// to the server.
				String phone = inputPhone.getText().toString();
				if (StringUtils.isEmpty(phone)) {
					Tools.showToast("请输入手机号");
					return;
				}
				
				String verifyCode = inputVerifyCode.getText().toString();
				if (StringUtils.isEmpty(verifyCode)) {
					Tools.showToast("请输入验证码");
					return;
				}
				
				UserLoginRequest request = new UserLoginRequest(phone, verifyCode);
				RequestApiData.getInstance().userLogin(request, UserLoginResponse.class, LoginActivity.this);
			}
		});

	}

	private void getValidateCode() {
		String phone = inputPhone.getEditableText().toString();
		if (!StringUtils.isEmpty(phone)) {
			// The button stays disabled until the countdown reaches 60 seconds, whether or not the
			// SMS request succeeds.
			getVerifyCode.setEnabled(false);
			
			SendSmsVerifyRequest request = new SendSmsVerifyRequest(phone);
			RequestApiData.getInstance().sendSmsVerify(request,
					SendSmsVerifyResponse.class, this);
			
			// The timestamp is taken right after the request is sent, and the first tick runs one
			// second later.
			elapsedtime = SystemClock.elapsedRealtime();
			updateButtonState();

		} else {
			Tools.showToast("请输入正确的手机号");
		}

	}

	private void updateButtonState() {
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Removing any pending tick before posting keeps repeated calls from running two
		// countdowns at once.
		mHandler.removeCallbacks(mRefreshRunnable);
		mHandler.postDelayed(mRefreshRunnable, 1000);
	}

	/** 每秒刷新一次获取验证码按钮的倒计时 */
	private Runnable mRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			String format = getString(R.string.str_again_ver_code_timer_format);
			// Integer division truncates, e.g. 12,500 ms elapsed gives (60000-12500)/1000 = 47,
			// shown as "(47s)".
			long delta = SystemClock.elapsedRealtime() - elapsedtime;

			if (delta < DELTA) {
				delta = (DELTA - delta) / 1000;

				getVerifyCode.setText(String.format(format, "(" + delta + "s)"));
				mHandler.postDelayed(mRefreshRunnable, 1000);
			} else {
				mHandler.removeCallbacks(mRefreshRunnable);

				getVerifyCode.setEnabled(true);
				getVerifyCode.setText(R.string.str_again_get_ver_code);
			}
		}
	};

	@Override
	public void onResponeStart(String apiName) {
		// Only these two API names open a loading dialog; other calls start silently.
		if ("sendSmsVerify".equals(apiName)) {
			showLoadingDialog("正在获取验证码");
		} else if ("userLogin".equals(apiName)) {
			showLoadingDialog("正在登录");
		}
	}
	
	@Override
	public void onLoading(String apiName, long count, long current) {
		
	}

	@Override
	public void onSuccess(String apiName, Object object) {
		
		if ("sendSmsVerify".equals(apiName)) {
			// nothing to show: the code comes by SMS
		} else if ("userLogin".equals(apiName)) {
			// The response only finishes the screen when isCheckCurrentUser also passes; otherwise
			// the dialog closes and the user stays here.
			if (object instanceof UserLoginResponse && isCheckCurrentUser()) {
				EventBusHelper.getDefault().post(new EventLoginSuccess());
				EventBusHelper.getDefault().post(new EventRefreshNearTopic());

				this.setResult(RESULT_OK);
				finish();
			}
		} else if ("setNickname".equals(apiName)) {
			
			if (object instanceof SetNicknameResponse) {
				SetNicknameResponse response = (SetNicknameResponse) object;
				// A state other than 1 closes the dialog without any message.
				if (response.getState() == 1) {
					if (!StringUtils.isEmpty(nickName)) {
						BaseApplication app = BaseApplication.getInstance();
						User user = app.getCurrentUser();
						if (user != null) {
							user.setNickName(nickName);
							
							EventBusHelper.getDefault().post(new EventLoginSuccess());
							EventBusHelper.getDefault().post(new EventRefreshNearTopic());
							setResult(RESULT_OK);
							finish();
							
							Tools.showToast("设置昵称成功");
							nickName = null;
						}
					} else {
						Tools.showToast("设置昵称失败");
					}
				}
			}
		}
		
		// Runs for every API name, so each started dialog is closed whatever the branch did.
		dismissLoadingDialog();
	}
	
	private void showSetNickName() {
		FragmentManager fm = getSupportFragmentManager();
		// Create and show the dialog.
		FragmentTransaction ft = fm.beginTransaction();
		// Any dialog fragment already tagged "dialog" is removed first so two nickname dialogs are
		// never stacked.
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		EditTextDialog.newInstance("昵称设置", "", false, new EditTextDialog.IBtnOnClickListener() {
			@Override
			public void onOk(View view, String content) {
				// An empty entry sends nothing; otherwise the text is kept in nickName for the
				// response handler.
				if (!StringUtils.isEmpty(content)) {
					nickName = content;
					SetNicknameRequest request = new SetNicknameRequest(content);
					RequestApiData.getInstance().setNickname(request, SetNicknameResponse.class, LoginActivity.this);
				}
			}

			@Override
			public void onCancel(View view) {
			}

			@Override
			public void onBackCancel(DialogInterface dialog) {
			}

		}).show(fm, "dialog");
	}

	@Override
	public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
		// The server's message is shown as is, and the dialog is closed for every failing call.
		Tools.showToast(strMsg);
		dismissLoadingDialog();
	}

}
