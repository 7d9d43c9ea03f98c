/*
 * Shows the static report-procedure screen. onCreate sets the layout, makes the action bar's back
 * button close the screen, and appends a styled note on accepted file formats to a text view.
 */
package com.app.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.app.R;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;

/**
 * 举报流程
 */
public class ReportProcessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_process_layout);
        initActionBar();
        TextView two_condition = (TextView) findViewById(R.id.two_condition);
        // Both spans cover the whole note, from index 0 to its full length, so all of it is
        // colored and sized.
        SpannableStringBuilder style=new SpannableStringBuilder("（要求文件格式为txt、doc和pdf）");
        // EXCLUSIVE_INCLUSIVE lets text inserted at the end of the note inherit the color. The
        // size span below does not extend.
        style.setSpan(new ForegroundColorSpan(Color.parseColor("#ffa018")), 0, "（要求文件格式为txt、doc和pdf）".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The true flag reads 12 as density-independent pixels, so the size scales with screen
        // density.
        style.setSpan(new AbsoluteSizeSpan(12, true), 0, "（要求文件格式为txt、doc和pdf）".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // append keeps the text already set from the layout and adds the note after it.
        two_condition.append(style);
    }

    private void initActionBar(){
        // The layout set above must contain this fragment id for the cast and the calls below to
        // work.
        ActionBarFragment actionBarFragment =(ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.report_process_action_bar_fragment);
        actionBarFragment.setTitleName("侵权举报投诉流程");
        actionBarFragment.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
