/*
 * Shows version details in a WebView, loaded from a server page whose path is built from the
 * "versiontype" and "vNumber" intent extras. A progress dialog shown on create is dismissed when
 * the page finishes loading. Links stay inside the same WebView, and the title-bar image finishes
 * the activity.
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

public class VersionInfo extends Activity {
	private ProgressDialog dialog = null; // 进度条
	private WebView webview;
	private ImageView back_Btn;
	// 标题文字
	private TextView title_TextView;
	// 使用的URL地址
	private String url;
	private String versiontype=null;
	private String vNumber=null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticedetail);
		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("版本信息");
		webview = (WebView) findViewById(R.id.noticedetail_webview);
		// Indeterminate and cancelable, so the user can dismiss it before the page loads.
		dialog = ProgressDialog.show(VersionInfo.this, "加载中..",
				"数据加载中..请稍等....", true, true);
		Thread ProjectThread = new Thread();
		ProjectThread.start();
		// 取出传过来的
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras; missing keys give null, which ends up in the URL
		// as "null".
		versiontype = bundle.getString("versiontype");
		vNumber = bundle.getString("vNumber");
		

		// For versiontype "a" and vNumber "2" the path ends in
		// "/versioninfo//versiontype/a/vNumber/2". Values are inserted unencoded.
		url = Constants.SERVICE_URL + "/versioninfo//versiontype/"+versiontype+"/vNumber/"+vNumber;
		// 加载需要显示的网页
		webview.loadUrl(url);
		// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
		webview.getSettings();
		// Set after loadUrl but before the activity returns, so it also handles the first page.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
				view.loadUrl(url);
				return true;
			}

			// Called for every page that finishes, including links followed in the view.
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}
		});
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			case R.id.title_logo_IV:
				finish();
				break;
			default:
				break;
			}
		}
	}

}
