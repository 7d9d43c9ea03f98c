/*
 * Shows the signed-in user's profile panel inside the HomeActivity side menu. It displays the
 * avatar, nickname, signature and app version, and offers actions to change the avatar, edit the
 * nickname or signature, send feedback, rate the app, check for updates and log out. init binds
 * every view from the current User after the view exists, and most actions also close the left
 * menu. The fragment is itself the ResponeCallBack for both network calls it starts, so the
 * callbacks tell setImage and checkUpdate apart by api name and share the activity's loading
 * dialog.
 */
package com.app.ui.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.BaseApplication;
import com.app.BasePreferences;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.constants.UmengEvent;
import com.app.listener.EventRefreshNearTopic;
import com.app.model.Image;
import com.app.model.User;
import com.app.model.request.CheckUpdateRequest;
import com.app.model.request.SetImageRequest;
import com.app.model.response.CheckUpdateResponse;
import com.app.model.response.SetImageResponse;
import com.app.ui.activity.FeedbackActivity;
import com.app.ui.activity.HomeActivity;
import com.app.ui.activity.ModifyMyInfoActivity;
import com.app.util.EventBusHelper;
import com.app.util.Tools;
import com.app.util.image.ImageUtil;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.InsertPictureDialog;

import java.util.ArrayList;

public class MyInfoFragment extends BaseFragment implements ResponeCallBack {

    /**
     * Set in onCreate by casting the host, so this fragment can only be attached to a
     * HomeActivity; the click handlers still null-check it before use.
     */
    private HomeActivity mActivity;
    private View mView;
    private String mNewName = null;
    private String mNewSign = null;

    public static MyInfoFragment newInstance() {
        return new MyInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned here so it is ready before onViewCreated runs init, which returns early while
        // this is null.
        mActivity = (HomeActivity) getActivity();
        UmengEvent.onEvent(UmengEvent.MINEINFO_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and kept, so later calls return the same view with the texts
        // and listeners from the previous init still in place until init rebinds them.
        if (mView == null) {
            mView = inflater.inflate(R.layout.my_info_layout, container, false);
        }

        // A reused view can still be attached to the old container, and a view may have only one
        // parent, so returning it without detaching would fail when the new container adds it.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        // 拦截点击，避免穿透到下层视图
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after every view creation, so each recreation rereads the current user and rebinds
        // all views and listeners.
        init();
    }

    @Override
    protected void onVisible(boolean justCreate) {

    }

    private void init() {
        if (mView == null || mActivity == null) {
            return;
        }

        final User user = BaseApplication.getInstance().getCurrentUser();
        // With no logged-in user, the views keep their layout defaults and no click listeners are
        // attached, including the logout button.
        if (user == null) {
            return;
        }

        // 设置用户信息
        final ImageView userIcon = (ImageView) mView.findViewById(R.id.my_info_user_icon);
        // The icon's declared layout size is passed as the requested size for the loaded image.
        int width = userIcon.getLayoutParams().width;
        int height = userIcon.getLayoutParams().height;
        Image image = user.getIcon();
        if (image != null) {
            String url = image.getThumbnailUrl();
            // The view is tagged with the url before any load starts, even when the url is empty.
            userIcon.setTag(url);
            if (!StringUtils.isEmpty(url)) {
                // The image is loaded only for a non-empty url; otherwise the layout's default
                // picture stays.
                BaseApplication.getInstance().getImageLoader().get(url, VolleyUtil.getImageListener(userIcon), width, height, true);
            }
        }

        // 设置头像
        TextView setUserIcon = (TextView) mView.findViewById(R.id.my_info_set_user_icon);
        setUserIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    // Only the single-picture callback does anything; the list variant is left
                    // empty.
                    mActivity.showInsertPictureDialog(new InsertPictureDialog.InsertionPictureOnFinishListener() {
                        @Override
                        public void onAddImageFinish(ArrayList<String> listImage) {
                        }

                        @Override
                        public void onAddImageFinish(String path, Bitmap myBitmap) {
                            // The picked picture is shown as a circle right away, before the
                            // server answers, and onSuccess does not touch the view again.
                            userIcon.setImageBitmap(ImageUtil.getCircleBitmap(myBitmap));
                            UmengEvent.onEvent(UmengEvent.MINEINFO_CHANGEICON);

                            // 更新头像到服务端
                            SetImageRequest request = new SetImageRequest(path);
                            // The result comes back through onSuccess or onFailure under the api
                            // name "setImage".
                            RequestApiData.getInstance().setImage(request, SetImageResponse.class, MyInfoFragment.this);
                        }
                    });
                    // The menu is closed as soon as the picture dialog opens, not after a picture
                    // is chosen.
                    mActivity.closeLeftMenu();
                }
            }
        });

        // 意见与反馈
        TextView feedBack = (TextView) mView.findViewById(R.id.my_info_feed_back_item);
        feedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    Intent intent = new Intent(BaseApplication.getInstance(), FeedbackActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.closeLeftMenu();
                    UmengEvent.onEvent(UmengEvent.MINEINFO_REPORT);
                }
            }
        });

        // 设置用户昵称
        TextView setUserName = (TextView) mView.findViewById(R.id.my_info_set_user_name);
        TextView setNickName = (TextView) mView.findViewById(R.id.my_info_user_nickname);
        // The same nickname fills both the item label and the header name.
        setUserName.setText(user.getNickName());
        setNickName.setText(user.getNickName());

        // 去应用市场评分
        TextView commentScore = (TextView) mView.findViewById(R.id.my_info_comment);
        commentScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.startMarket();
                UmengEvent.onEvent(UmengEvent.MINEINFO_GRADE);
            }
        });

        // 用户签名设置
        TextView setSign = (TextView) mView.findViewById(R.id.my_info_set_user_sign);
        setSign.setText(user.getSign());

        // 设置签名
        LinearLayout setUserSignLayout = (LinearLayout) mView.findViewById(R.id.my_info_set_user_sign_item);
        setUserSignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor receives the edit type and the current text. The user object was
                // captured at init, so the text is read from that object at click time, and no
                // result is read back here.
                Intent intent = new Intent(BaseApplication.getInstance(), ModifyMyInfoActivity.class);
                intent.putExtra("modifyType", ModifyMyInfoActivity.MODIFY_SIGN);
                intent.putExtra("modifyText", user.getSign());
                MyInfoFragment.this.startActivity(intent);
                UmengEvent.onEvent(UmengEvent.MINEINFO_CHANGESIGN);
                if (mActivity != null) {
                    mActivity.closeLeftMenu();
                }
            }
        });

        // 设置昵称
        LinearLayout setUserNameLayout = (LinearLayout) mView.findViewById(R.id.my_info_set_user_name_item);
        setUserNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseApplication.getInstance(), ModifyMyInfoActivity.class);
                intent.putExtra("modifyType", ModifyMyInfoActivity.MODIFY_NICK_NAME);
                intent.putExtra("modifyText", user.getNickName());
                MyInfoFragment.this.startActivity(intent);
                UmengEvent.onEvent(UmengEvent.MINEINFO_CHANGENICK);
                if (mActivity != null) {
                    mActivity.closeLeftMenu();
                }
            }
        });

        // 检查版本
        LinearLayout checkVersionLayout = (LinearLayout) mView.findViewById(R.id.my_info_check_version);
        try {
            // Reads this app's own package info; if the lookup throws, the version text keeps its
            // layout default.
            PackageInfo pi = BaseApplication.getInstance().getPackageManager().getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);
            String versionCode = pi.versionName;
            TextView versionText = (TextView) mView.findViewById(R.id.my_info_version);
            // For example, a versionName of "2.1" is shown as "当前版本 2.1".
            versionText.setText("当前版本 " + versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查版本号
                CheckUpdateRequest request = new CheckUpdateRequest();
                // The response is handled in onSuccess, which expects a CheckUpdateResponse under
                // the api name "checkUpdate".
                RequestApiData.getInstance().checkUpdate(request, MyInfoFragment.this);
                if (mActivity != null) {
                    mActivity.closeLeftMenu();
                }
            }
        });

        // 退出登录
        final Button btnExitLogin = (Button) mView.findViewById(R.id.my_info_exit_login);
        // init makes the button visible again each time it runs with a user; after logout it stays
        // hidden until then.
        btnExitLogin.setVisibility(View.VISIBLE);
        btnExitLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    mActivity.closeLeftMenu();

                    // 清除cookie
                    BasePreferences pref = BasePreferences.getInstance();
                    // Both session cookies are blanked before the member is cleared, so later
                    // requests carry no login.
                    pref.setUidCookie("");
                    pref.setJsessionCookie("");

                    // 清除当前用户
                    mActivity.clearCurrentMember();
                    btnExitLogin.setVisibility(View.GONE);
                    UmengEvent.onEvent(UmengEvent.MINEINFO_LOGOUT);

                    // 刷新附近话题
                    EventBusHelper.getDefault().post(new EventRefreshNearTopic());
                }
            }
        });
    }

    @Override
    public void onResponeStart(String apiName) {
        // Only the update check shows a loading dialog; the avatar upload shows none.
        if ("checkUpdate".equals(apiName) && mActivity != null) {
            mActivity.showLoadingDialog("检查更新...");
        }
    }

    @Override
    public void onLoading(String apiName, long total, long current) {

    }

    @Override
    public void onSuccess(String apiName, Object resObj) {
        // Results are routed by api name, and an object of an unexpected type is ignored apart
        // from dismissing the dialog below.
        if ("setImage".equals(apiName)) {
            if (resObj instanceof SetImageResponse) {
                SetImageResponse response = (SetImageResponse) resObj;
                // Only state 1 counts as success; any other state gives the failure toast. With
                // state 1 but a missing image, an empty url or no current user, no toast appears
                // at all.
                if (response.getState() == 1) {
                    Image image = response.getImage();
                    if (image != null) {
                        String url = image.getThumbnailUrl();
                        if (!StringUtils.isEmpty(url)) {
                            BaseApplication application = BaseApplication.getInstance();
                            User user = application.getCurrentUser();
                            if (user != null) {
                                // Storing the new image on the shared user means a later init
                                // shows it from the server url.
                                user.setIcon(image);
                                EventBusHelper.getDefault().post(new EventRefreshNearTopic());
                                Tools.showToast("设置头像成功");
                            }
                        }
                    }
                } else {
                    Tools.showToast("设置头像失败");
                }
            }
        } else if ("checkUpdate".equals(apiName)) {
            if (resObj instanceof CheckUpdateResponse) {
                CheckUpdateResponse apiCheckVersion = (CheckUpdateResponse) resObj;
                // A positive update model means a newer version exists, for example 1, while 0
                // gives the "already latest" toast. The response is stored on the application
                // before the activity is asked to show it.
                if (apiCheckVersion.getUpdateModel() > 0) {
                    BaseApplication application = BaseApplication.getInstance();
                    application.setApiCheckVersion(apiCheckVersion);
                    mActivity.showUpdateVersionInfo();
                } else {
                    Tools.showToast("已是最新版本！");
                }
            }
        }

        // Runs after every success, so the loading dialog is dismissed even for calls that never
        // showed it.
        if (mActivity != null) {
            mActivity.dismissLoadingDialog();
        }
    }

    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // The message supplied with the failure is shown for either api, then the dialog is
        // dismissed.
        Tools.showToast(strMsg);

        if (mActivity != null) {
            mActivity.dismissLoadingDialog();
        }
    }
}
