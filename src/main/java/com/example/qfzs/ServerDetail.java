/*
 * Shows one server detail page in a WebView. It reads a "noticeid" extra from the launching
 * intent, builds the page URL from Constants.SERVICE_URL and loads it, with a cancelable progress
 * dialog until loading finishes. Links tapped inside the page open in the same WebView, and the
 * title bar's back image closes the activity.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class ServerDetail extends Activity {

	private ImageView back_Btn;
	private TextView title_TextView;
	private WebView webview;
	private String url;
	private String noticeid;
	private ProgressDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticedetail);

		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("管家服务");
		dialog = ProgressDialog.show(this, "加载中..", "数据加载中..请稍等....", true, true);
		Thread ProjectThread = new Thread();
		ProjectThread.start();// 启动线程
		Intent intent = this.getIntent();
		// Callers must pass extras with a "noticeid" string, because getExtras() returns null when
		// the intent has none and this line would then throw.
		noticeid = intent.getExtras().getString("noticeid");

		webview = (WebView) findViewById(R.id.noticedetail_webview);

		// For example, a noticeid of "7" gives SERVICE_URL followed by "serverdetail/id/7".
		url = Constants.SERVICE_URL + "serverdetail/id/"
				+ noticeid;
		webview.loadUrl(url);
		webview.getSettings();
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 如果希望点击链接继续在当前browser中响应，
				// 而不是新开Android的系统browser中响应该链接，必须覆盖webview的WebViewClient对象
				view.loadUrl(url);
				// Returning true marks the link as handled here, so no external browser is
				// started.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// This runs after every finished page load, including followed links, which is
				// what closes the dialog opened in onCreate.
				dialog.dismiss();
			}
		});

		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int mID = v.getId();
			// Only the back image is registered with this listener.
			switch (mID) {
			case R.id.title_logo_IV:
				ServerDetail.this.finish();
				break;
			default:
				break;

			}
		}
	}
}
