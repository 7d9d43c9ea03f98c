/*
 * Loads the page named by the intent's url extra in a WebView with JavaScript on. When each page
 * finishes loading, its title becomes the action bar title, and the left button closes the screen.
 */
package com.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.R;
import com.app.ui.BaseActivity;
import com.app.ui.fragment.ActionBarFragment;

/**
 * Shows the page of the extra "url" (a pushed page).
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_layout);
		ActionBarFragment actionBar = (ActionBarFragment) getSupportFragmentManager().findFragmentById(
				R.id.action_bar_fragment);
		actionBar.setLeftBtnImage(R.drawable.btn_back, new ActionBarFragment.IActionBarLeftOnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		final WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// Setting a WebViewClient also keeps followed links inside this WebView instead of handing
		// them to a browser.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				actionBarTitle(view.getTitle());
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	/**
	 * Looks the fragment up again on each call rather than keeping the reference found in
	 * onCreate.
	 */
	private void actionBarTitle(String title) {
		((ActionBarFragment) getSupportFragmentManager().findFragmentById(R.id.action_bar_fragment)).setTitleName(title);
	}
}
