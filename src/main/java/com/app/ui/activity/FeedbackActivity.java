/*
 * A feedback screen with a text box, a live character counter and a send button in the action bar.
 * Sending builds a FeedbackRequest from the text and the application's fid and passes it to
 * RequestApiData, with this activity as the callback. The callbacks match on the "feedback" api
 * name to show and hide a loading dialog and a toast. The screen closes only when the response
 * state is 1.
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
import com.app.model.request.FeedbackRequest;
import com.app.model.response.FeedbackResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.util.string.StringUtils;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements ResponeCallBack{
    /**
     * Holds the feedback body field, set in onCreate and read by the send button.
     */
    private EditText contactText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back_layout);
        initActionBar();
        contactText = (EditText) findViewById(R.id.feed_back_content);

        final TextView textLengthView = (TextView) findViewById(R.id.feed_back_lines);
        textLengthView.setVisibility(View.VISIBLE);
        // The count is the format's only argument. The span colors characters 0 up to the count's
        // length, so it marks the number only when the format puts it first.
        final String format = getString(R.string.lines_feedback);
        final int numColor = Color.parseColor("#fe7c91");
        String initialCount = String.valueOf(0);
        String content = String.format(format, initialCount);
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        // The initial count "0" has length 1, so only the first character is colored.
        style.setSpan(new ForegroundColorSpan(numColor), 0, initialCount.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textLengthView.setText(style);
        contactText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The count is taken from the whole text on every change. For example, 125
                // characters gives "125", and the first three characters are colored.
                String value = String.valueOf(s.length());
                String content = String.format(format, value);
                SpannableStringBuilder style = new SpannableStringBuilder(content);
                style.setSpan(new ForegroundColorSpan(numColor), 0, value.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textLengthView.setText(style);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    private void initActionBar() {
        ActionBarFragment actionBarFragment = (ActionBarFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.feed_back_action_bar_fragment);
        actionBarFragment.setTitleName("意见反馈");
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
            }
        });
        actionBarFragment.setRightBtnName("发送", new ActionBarFragment.IActionBarRightBtnOnClickListener() {

            @Override
            public void onClick(View v) {
                // contactText is assigned in onCreate before the action bar is set up, so this
                // check passes once the screen is built.
                if(contactText !=null){
                    String content = contactText.getText().toString();
                    // Empty text shows a toast and sends nothing.
                    if(!StringUtils.isEmpty(content)){
                        // getFid must hold a decimal int string, or Integer.parseInt throws
                        // NumberFormatException.
                        FeedbackRequest request = new FeedbackRequest(0,content, 
                                Integer.parseInt(BaseApplication.getInstance().getFid()));
                        RequestApiData.getInstance().feedback(request,FeedbackResponse.class,FeedbackActivity.this);
                    }else{
                        Tools.showToast("请输入内容");
                    }

                }
            }
        });
        actionBarFragment.setRightBtnMarginRight(Tools.dp2px(20));
    }

    @Override
    public void onResponeStart(String api) {
        // Only the feedback call shows the dialog; other api names are ignored here.
        if ("feedback".equals(api)) {
            showLoadingDialog("正在发送");
        }
    }

    @Override
    public void onLoading(String api, long count, long current) {

    }

    @Override
    public void onSuccess(String api, Object obj) {
        if ("feedback".equals(api)) {
            if (obj instanceof FeedbackResponse) {
                FeedbackResponse response = (FeedbackResponse) obj;
                // A state of 1 shows the success toast and closes the screen. Any other state
                // keeps the text so the user can send again.
                if(response.getState() == 1){
                    Tools.showToast("发送成功！\n谢谢您的反馈！");
                    finish();
                }else{
                    Tools.showToast("发送失败！\n请重新发送！");
                }
            }
        }
        // The dialog is dismissed for any api name and any response type, even when nothing above
        // matched.
        dismissLoadingDialog();
    }

    @Override
    public void onFailure(String api, Throwable t, int errorNo, String strMsg) {
        // Failures are not filtered by api name, and strMsg is shown exactly as received.
        Tools.showToast(strMsg);
        dismissLoadingDialog();
    }
}
