/*
 * Lets the current user change their nickname and picture and send both from the action bar's
 * submit button. init fills the nickname box and the icon from the current user. Its text watcher
 * and picture dialog switch the submit button between grey and orange, and the dialog stores the
 * picked file in mImagePath. The submit handler sends one request for each changed field.
 * onSuccess writes each accepted change into the current user and sets isUploadName or
 * isUploadImage. Once every request that was sent has succeeded, it posts the refresh events and
 * finishes.
 */
package com.app.ui.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.app.BaseApplication;
import com.app.R;
import com.app.api.RequestApiData;
import com.app.listener.EventRefreshNearTopic;
import com.app.listener.EventUpdateMyInfo;
import com.app.model.Image;
import com.app.model.User;
import com.app.model.request.SetImageRequest;
import com.app.model.request.SetNicknameRequest;
import com.app.model.response.SetImageResponse;
import com.app.model.response.SetNicknameResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.EventBusHelper;
import com.app.util.Tools;
import com.app.util.image.ImageUtil;
import com.app.util.image.VolleyUtil;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;
import com.app.widget.InsertPictureDialog;

import java.util.ArrayList;

/**
 * 修改用户资料界面
 */
public class MyUserInfoActivity extends BaseActivity implements ResponeCallBack {
    /**
     * Set only when a valid nickname that differs from the stored one has been sent. onSuccess
     * copies it into the user, and the final check reads a non-empty value as "a name answer is
     * expected".
     */
    private String mNewName = null;
    /**
     * Path of the picture chosen in the dialog. While it is non-empty, submit also uploads the
     * picture, and onSuccess will not finish before the picture answer arrives.
     */
    private String mImagePath = null;
    private EditText modifyNickName = null;
    /**
     * These two flags are only ever set to true, in onSuccess, and stay true for the rest of the
     * screen's life. The completion check at the end of onSuccess reads them.
     */
    private boolean isUploadName = false;
    private boolean isUploadImage = false;
    private ActionBarFragment actionBarFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_user_info_layout);
        initActionBar();
        init();
    }

    private void initActionBar() {
        // The fragment comes from the layout, so this lookup only works after setContentView in
        // onCreate.
        actionBarFragment = (ActionBarFragment) getSupportFragmentManager().
                findFragmentById(R.id.my_user_info_action_bar_fragment);
        actionBarFragment.setTitleName("用户资料");
        // 左侧按钮
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 右侧按钮
        actionBarFragment.setRightBtnName("提交", new ActionBarFragment.IActionBarRightBtnOnClickListener() {
            @Override
            public void onClick(View v) {
                // a name sent before and refused is not waited for again
                mNewName = null;
                // 修改用户昵称
                if (modifyNickName != null) {
                    String nickName = modifyNickName.getText().toString();
                    if (!StringUtils.isEmpty(nickName)) {
                        // Length counts Java chars, so "ab" passes and an 8-character name is
                        // refused. The return leaves the whole handler, so a bad name also holds
                        // back a pending picture upload.
                        if (nickName.length() > 7 || nickName.length() < 2) {
                            Tools.showToast("昵称限制2-7个字");
                            return;
                        }
                        User user = BaseApplication.getInstance().getCurrentUser();
                        // An unchanged name sends nothing and leaves mNewName null. onSuccess then
                        // treats the submit as picture-only.
                        if (!nickName.equals(user.getNickName())) {
                            mNewName = nickName;
                            // 修改昵称
                            SetNicknameRequest requestData = new SetNicknameRequest(nickName);
                            RequestApiData.getInstance().setNickname(requestData,
                                    SetNicknameResponse.class, MyUserInfoActivity.this);

                        }
                    }
                }
                // 修改用户头像
                if (!StringUtils.isEmpty(mImagePath)) {
                    // 修改用户头像
                    SetImageRequest requestData = new SetImageRequest(mImagePath);
                    // This request is independent of the name request. With both fields changed,
                    // two requests are in flight and onSuccess waits for both answers before
                    // finishing.
                    RequestApiData.getInstance().setImage(requestData,
                            SetImageResponse.class, MyUserInfoActivity.this);
                }
            }
        });
        actionBarFragment.setRightBtnMarginRight(Tools.dp2px(20));
        // Grey is the "nothing to submit" colour; the text watcher and picture dialog switch it to
        // orange.
        actionBarFragment.setRightBtnColor(Color.parseColor("#cbcbcb"));
    }

    private void init() {
        // With no current user nothing is wired up and modifyNickName stays null, so submit can
        // only send a picture.
        final User user = BaseApplication.getInstance().getCurrentUser();
        if (user != null) {
            modifyNickName = (EditText) findViewById(R.id.modify_nick_name);
            modifyNickName.setText(user.getNickName());
            modifyNickName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Orange while the text is non-empty and differs from the stored name.
                    // Otherwise grey, but only if no picture was picked: clearing the box after
                    // choosing a picture keeps the button orange.
                    if (!StringUtils.isEmpty(s) && !s.toString().equals(user.getNickName())) {
                        if (actionBarFragment != null) {
                            actionBarFragment.setRightBtnColor(Color.parseColor("#ffa018"));
                        }
                    } else {
                        if (StringUtils.isEmpty(mImagePath)) {
                            if (actionBarFragment != null) {
                                actionBarFragment.setRightBtnColor(Color.parseColor("#cbcbcb"));
                            }
                        }
                    }

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final ImageView userIcon = (ImageView) findViewById(R.id.my_user_info_user_icon);
            // The view's layout size is passed to the image loader as the size to fetch.
            int width = userIcon.getLayoutParams().width;
            int height = userIcon.getLayoutParams().height;
            Image userIconImage = user.getIcon();
            if (userIconImage != null) {
                String url = userIconImage.getThumbnailUrl();
                userIcon.setTag(url);
                if (!StringUtils.isEmpty(url)) {
                    BaseApplication.getInstance().getImageLoader().get(url, VolleyUtil.getImageListener
                            (userIcon), width, height, true);
                }
            }

            RelativeLayout setUserIcon = (RelativeLayout) findViewById(R.id.modify_user_icon);
            setUserIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInsertPictureDialog(new InsertPictureDialog.InsertionPictureOnFinishListener() {
                        @Override
                        public void onAddImageFinish(ArrayList<String> listPath) {
                        }

                        @Override
                        public void onAddImageFinish(String imgPath, Bitmap bitmap) {
                            // The picture is shown cropped round at once, but it is uploaded only
                            // when submit is pressed.
                            Bitmap circleBitmap = ImageUtil.getCircleBitmap(bitmap);
                            userIcon.setImageBitmap(circleBitmap);
                            mImagePath = imgPath;
                            if (actionBarFragment != null) {
                                actionBarFragment.setRightBtnColor(Color.parseColor("#ffa018"));
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onResponeStart(String apiName) {
        // This runs for each request started, so a combined submit opens the dialog for both
        // requests.
        showLoadingDialog("正在提交...");
    }

    @Override
    public void onLoading(String apiName, long count, long current) {

    }

    @Override
    public void onSuccess(String apiName, Object obj) {
        // apiName tells which of the two requests this answer belongs to.
        if ("setImage".equals(apiName)) {
            if (obj instanceof SetImageResponse) {
                SetImageResponse response = (SetImageResponse) obj;
                // A state of 1 counts as accepted; the user's icon is replaced only when the
                // answer also carries a thumbnail URL.
                if (1 == response.getState()) {
                    Image image = response.getImage();
                    if (image != null) {
                        String url = image.getThumbnailUrl();
                        if (!StringUtils.isEmpty(url)) {
                            BaseApplication application = BaseApplication.getInstance();
                            User user = application.getCurrentUser();
                            if (user != null) {
                                user.setIcon(image);
                            }
                            isUploadImage = true;
                        }
                    }
                }
                // a refusal, or an answer with no picture, lets the screen be used again
                if (!isUploadImage) {
                    Tools.showToast("设置头像失败");
                    dismissLoadingDialog();
                }
            }
        } else if ("setNickname".equals(apiName)) {
            if (obj instanceof SetNicknameResponse) {
                SetNicknameResponse response = (SetNicknameResponse) obj;
                // An accepted answer changes the user only if a name is still expected. Any other
                // state shows a toast and closes the dialog.
                if (1 == response.getState()) {
                    if (!StringUtils.isEmpty(mNewName)) {
                        BaseApplication application = BaseApplication.getInstance();
                        User user = application.getCurrentUser();
                        if (user != null) {
                            user.setNickName(mNewName);
                        }
                        isUploadName = true;
                    }
                } else {
                    Tools.showToast("设置昵称失败");
                    dismissLoadingDialog();
                }
            }
        }
        // Example with both fields changed: the name answer sets isUploadName, but isUploadImage
        // is still false, so no branch matches and the screen keeps waiting. The picture answer
        // then sets isUploadImage, this first branch matches and the screen finishes.
        if (!StringUtils.isEmpty(mImagePath) && !StringUtils.isEmpty(mNewName) &&  // 更新头像和昵称
                isUploadImage && isUploadName) {
            EventBusHelper.getDefault().post(new EventRefreshNearTopic());
            EventBusHelper.getDefault().post(new EventUpdateMyInfo());
            dismissLoadingDialog();
            Tools.showToast("上传成功");
            finish();
        } else if (!StringUtils.isEmpty(mImagePath) && isUploadImage &&       // 更新头像
                StringUtils.isEmpty(mNewName) && !isUploadName) {
            EventBusHelper.getDefault().post(new EventRefreshNearTopic());
            EventBusHelper.getDefault().post(new EventUpdateMyInfo());
            dismissLoadingDialog();
            Tools.showToast("上传成功");
            finish();
        } else if (StringUtils.isEmpty(mImagePath) && !isUploadImage &&       // 更新昵称
                !StringUtils.isEmpty(mNewName) && isUploadName) {
            EventBusHelper.getDefault().post(new EventRefreshNearTopic());
            EventBusHelper.getDefault().post(new EventUpdateMyInfo());
            dismissLoadingDialog();
            Tools.showToast("上传成功");
            finish();
        }
    }

    @Override
    public void onFailure(String apiName, Throwable t, int errorNo, String strMsg) {
        // A transport failure shows the returned message and keeps the screen open for another
        // submit. The flags are left as they were.
        Tools.showToast(strMsg);
        dismissLoadingDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the references held by the fields when the activity is torn down.
        mNewName = null;
        mImagePath = null;
        modifyNickName = null;
        actionBarFragment = null;
    }
}
