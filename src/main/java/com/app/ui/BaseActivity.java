/*
 * Gives every screen shared helpers over the single BaseApplication instance: the current user,
 * the location client and the update answer. A receiver for Constants.RECEIVER_RESET_LOGIN is
 * registered in onResume and unregistered in onPause, so only the screen in front clears the user
 * and opens LoginActivity. One LoadingDialog is created when first needed and then reused.
 * onDestroy dismisses it so no dialog window outlives the screen, and it stops location only after
 * setExit(true).
 */
package com.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.BaseApplication;
import com.app.constants.Constants;
import com.app.model.DialogModel;
import com.app.model.Topic;
import com.app.model.User;
import com.app.model.response.CheckUpdateResponse;
import com.app.ui.activity.LoginActivity;
import com.app.widget.InsertPictureDialog;
import com.app.widget.LoadingDialog;
import com.app.widget.NotificationDialog;

import java.util.ArrayList;

/**
 * The base of every screen: the loading, notice and picture dialogs, the current user check, the
 * location client, sharing, and logging in again when the server says the session has no user
 * (com.yy.RESET_LOGIN) while the screen is in front.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Set to this in onCreate, before super.onCreate, so it is never null once the screen exists.
	 */
	protected Context mContext;

	/**
	 * Created by the first showLoadingDialog call and kept for the life of the screen. Its first
	 * message comes from the constructor, and later ones come from setMessage.
	 */
	private LoadingDialog loadingDialog;

	private boolean isExit;

	private final BroadcastReceiver resetLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the user before opening the login screen, so any check made while that screen
			// opens already sees no user.
			clearCurrentMember();
			startActivity(new Intent(mContext, LoginActivity.class));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mContext = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(Constants.RECEIVER_RESET_LOGIN);
		// RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. The
		// three-argument overload exists only from API 33, so older devices use the two-argument
		// one.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(resetLoginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(resetLoginReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// Balances the register call in onResume. Unregistering a receiver that is not registered
		// throws, so the two calls must stay paired.
		unregisterReceiver(resetLoginReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		if (isExit) {
			stopLocation();
		}
		super.onDestroy();
	}

	public void showLoadingDialog(String msg) {
		// Once the dialog exists it is reused, so the message given to the constructor is
		// overwritten right after by setMessage.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, msg);
		}
		loadingDialog.setMessage(msg);
		loadingDialog.setOnBackCancelListener(null);
		if (!isFinishing()) {
			loadingDialog.show();
		}
	}

	public void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The loading dialog, or null when none has been shown.
	 */
	public LoadingDialog getLoadingDialog() {
		return loadingDialog;
	}

	public void updateLoadingMessage(String msg) {
		if (loadingDialog != null) {
			loadingDialog.setMessage(msg);
		}
	}

	public void showNotificationDialog(DialogModel model, NotificationDialog.IOnClikDialogButtonListener listener) {
		new NotificationDialog(this, model, listener).show();
	}

	/**
	 * Offers the newer version that checkUpdate found (BaseApplication.getApiCheckVersion): what it
	 * brings, and a button that opens its download address.
	 */
	public void showUpdateVersionInfo() {
		final CheckUpdateResponse update = BaseApplication.getInstance().getApiCheckVersion();
		// A missing check answer, or an updateModel of 0 or less, means no dialog is shown.
		if (update == null || update.getUpdateModel() <= 0) {
			return;
		}
		DialogModel model = new DialogModel();
		model.setNotifTitle("发现新版本");
		model.setNotifMessage(update.getUpdateInfo());
		// Two buttons are offered: index 0 postpones, and index 1 opens the download address in
		// OnClick.
		ArrayList<String> buttons = new ArrayList<String>();
		buttons.add("以后再说");
		buttons.add("立即更新");
		model.setListButtonText(buttons);
		showNotificationDialog(model, new NotificationDialog.IOnClikDialogButtonListener() {
			@Override
			public void onCancel(NotificationDialog dialog) {
				dialog.dismiss();
			}

			@Override
			public void OnClick(NotificationDialog dialog, DialogModel model, View button, int position) {
				// Any other button only dismisses. A missing URL is skipped, so no null reaches
				// Uri.parse.
				if (position == 1 && update.getUpdateUrl() != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getUpdateUrl())));
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Asks for one picture (camera or device), answered with its path and bitmap.
	 */
	public void showInsertPictureDialog(InsertPictureDialog.InsertionPictureOnFinishListener listener) {
		showInsertPictureDialog(0, listener);
	}

	/**
	 * Asks for pictures from the camera or up to maxCount from the device.
	 */
	public void showInsertPictureDialog(int maxCount, InsertPictureDialog.InsertionPictureOnFinishListener listener) {
		// The dialog is added through the support fragment manager under the tag insertPicture, so
		// it follows the activity's lifecycle.
		InsertPictureDialog.newInstance(maxCount, listener).show(getSupportFragmentManager(), "insertPicture");
	}

	/**
	 * Whether a user is logged in.
	 */
	public boolean isCheckCurrentUser() {
		User user = BaseApplication.getInstance().getCurrentUser();
		// A null user and a user with id 0 both count as no user.
		return user != null && user.getId() != 0;
	}

	public void clearCurrentMember() {
		BaseApplication.getInstance().setCurrentUser(null);
	}

	/**
	 * Marks the app as exiting: the location client stops when this screen goes.
	 */
	public void setExit(boolean exit) {
		isExit = exit;
	}

	public void startLocation() {
		BaseApplication.getInstance().getLocationClient().start();
	}

	public void stopLocation() {
		BaseApplication.getInstance().getLocationClient().stop();
	}

	/**
	 * Drops the pictures and backgrounds of a view tree, so its bitmaps can be freed, then asks for
	 * a collection.
	 */
	public void destroyViewGroupAndGC(ViewGroup group) {
		if (group != null) {
			unbindDrawables(group);
		}
		System.gc();
	}

	/**
	 * Walks the view tree depth first. Each background loses its callback before it is detached,
	 * so the drawable keeps no reference back to the view.
	 */
	private static void unbindDrawables(View view) {
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
		}
	}

	/**
	 * Offers the topic's text (and a news item's page) through the share sheet.
	 */
	public void share(Topic topic) {
		if (topic == null) {
			return;
		}
		// A null description is shared as empty text, so a news URL alone can still be sent.
		String text = topic.getDesc() == null ? "" : topic.getDesc();
		if (topic.getExtNews() != null && topic.getExtNews().getUrl() != null) {
			// The page address is added after a space only when the topic carries news that has a
			// URL.
			text = text + " " + topic.getExtNews().getUrl();
		}
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(send, "分享到"));
	}
}
