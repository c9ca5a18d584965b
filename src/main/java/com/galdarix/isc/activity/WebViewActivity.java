/*
 * Loads help pages into a WebView. A "menu_type" of "operate" loads the guide page under HELP_URL;
 * any other value, or none, loads the base address. Links are kept inside the WebView, except
 * those on one fixed host, which are handed to an ACTION_VIEW intent. A "type" query parameter of
 * 1 or 2 changes the page title.
 */
package com.galdarix.isc.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdarix.comm.base.BaseActivity;
import com.galdarix.ics.R;

/**
 * 加载webView页面，包括操作指南和常见问题
 */
public class WebViewActivity extends BaseActivity {

	private static final String TAG = "WebViewActivity";
	// The help pages' address, a setting (system property galdarix.help.url).
	private static final String HELP_URL = System.getProperty("galdarix.help.url", "http://203.0.113.10/web/");
	private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_operate_layout);
		initByFindViewById();
	}

	public void initByFindViewById() {
		webView = (WebView) this.findViewById(R.id.webview);
		String helpMenuType = getIntent().getStringExtra("menu_type");
		initWebView(webView);
		// Null or any other menu type falls through to the question page.
		if (helpMenuType != null && helpMenuType.trim().equals("operate")) {
			setPageTitle(getString(R.string.string_operate_message));
			webView.loadUrl(HELP_URL + "OperateGuidebook.html");
		} else {
			setPageTitle(getString(R.string.string_question_message));
			webView.loadUrl(HELP_URL);
		}
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// 指定域名的链接交给外部浏览器打开
				if (url != null
						&& "oid.vendor.example".equals(Uri.parse(url).getHost())) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					startActivity(intent);
				} else {
					// Only the values "1" and "2" change the title. Any other type, or none, keeps
					// the current title.
					String type = Uri.parse(url).getQueryParameter("type");

					if (type != null && type.trim().equals("1")) {
						setPageTitle(getString(R.string.string_operate_message));
					} else if (type != null && type.trim().equals("2")) {
						setPageTitle(getString(R.string.string_question_message));
					}
					view.loadUrl(url);
				}
				// Returning true stops the WebView from loading the URL itself. The loadUrl call
				// above, or the external intent, has already handled the URL.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		super.onClick(v);
		switch (id) {
		case R.id.title_bar_btn_back:
			closeActivity();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the page straight away rather than stepping back through the WebView's
		// history.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			closeActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
}
