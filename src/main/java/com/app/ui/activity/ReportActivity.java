/*
 * Shows the name of the user being reported and a group of reason radio buttons. On submit, it
 * turns the checked button into a reason code and sends a report request with the type and id
 * taken from the launching intent. The request's progress comes back to this activity through its
 * ResponeCallBack methods. A loading dialog is shown when the request starts and dismissed on
 * success or failure. A state of 1 closes the screen, and a separate link opens the report-process
 * screen.
 */
package com.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;
import com.app.api.RequestApiData;
import com.app.model.request.UserReportRequest;
import com.app.model.response.UserReportResponse;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;
import com.app.util.Tools;
import com.app.util.net.ResponeCallBack;
import com.app.widget.FlowRadioGroup;

/**
 * 举报-原因
 */
public class ReportActivity extends BaseActivity implements ResponeCallBack {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        initActionBar();

        init();
    }

    private void initActionBar(){
        ActionBarFragment actionBarFragment =(ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.report_action_bar_fragment);
        actionBarFragment.setTitleName("举报原因");
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init(){
        String userName = getIntent().getStringExtra("reportName");
        // A user is reported by reportUserId. Missing extras fall back to type 1 and id 0.
        final int type = getIntent().getIntExtra("reportType", 1);
        // The "reportId" extra takes precedence. "reportUserId" is read only as its default, so a
        // caller that sets both gets "reportId".
        final long reportId = getIntent().getLongExtra("reportId", getIntent().getLongExtra("reportUserId", 0L));
        TextView report_user_name = (TextView) findViewById(R.id.report_user_name);
        report_user_name.setText(userName);

        final FlowRadioGroup radioGroup = (FlowRadioGroup) findViewById(R.id.report_radio_group);
        Button btnReport = (Button) findViewById(R.id.btn_report);
        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every id that matches none of the eight buttons returns early, so a request is
                // only ever built with a reason from 1 to 8, never the initial 0.
                int reason = 0;

                int radioId = radioGroup.getCheckedRadioButtonId();
                // Each button maps to its position, for example the third button gives reason 3.
                // Reordering the buttons in the layout does not change the codes sent.
                if (radioId == R.id.one_radio_btn) {
                    reason = 1;
                } else if (radioId == R.id.two_radio_btn) {
                    reason = 2;
                } else if (radioId == R.id.three_radio_btn) {
                    reason = 3;
                } else if (radioId == R.id.four_radio_btn) {
                    reason = 4;
                } else if (radioId == R.id.five_radio_btn) {
                    reason = 5;
                } else if (radioId == R.id.six_radio_btn) {
                    reason = 6;
                } else if (radioId == R.id.seven_radio_btn) {
                    reason = 7;
                } else if (radioId == R.id.eight_radio_btn) {
                    reason = 8;
                } else {
                    Tools.showToast("请选择举报类型");
                    return;
                }
                UserReportRequest request = new UserReportRequest(type, reportId, reason);
                // The response returns through onResponeStart, onSuccess or onFailure of this
                // activity, tagged with the api name "userReport".
                RequestApiData.getInstance().userReport(request, UserReportResponse.class, ReportActivity.this);
            }
        });

        TextView showReportProcess = (TextView) findViewById(R.id.show_report_process);
        showReportProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ReportProcessActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResponeStart(String apiName) {
        // The dialog opened here must be closed by onSuccess or onFailure. Both call
        // dismissLoadingDialog.
        showLoadingDialog("正在举报...");
    }

    @Override
    public void onLoading(String apiName, long howmuch, long current) {

    }

    @Override
    public void onSuccess(String apiName, Object object) {
        // A response with another api name or object type skips the toast but still reaches the
        // dismiss below.
        if ("userReport".equals(apiName)&&object instanceof UserReportResponse) {
            UserReportResponse response = (UserReportResponse) object;
            // Only state 1 counts as success. Any other value, such as 0, shows the failure toast
            // and leaves the screen open so the user can resubmit.
            if(response.getState()==1){
                Tools.showToast("举报成功");
                finish();
            }else{
                Tools.showToast("举报失败");
            }
        }
        // This runs after finish() on success. finish() does not destroy the activity at once, so
        // the dialog is still dismissed.
        dismissLoadingDialog();
    }

    @Override
    public void onFailure(String apiName, Throwable error, int errorNo, String strMsg) {
        // The server or network message is shown unchanged.
        Tools.showToast(strMsg);
        dismissLoadingDialog();
    }
}
