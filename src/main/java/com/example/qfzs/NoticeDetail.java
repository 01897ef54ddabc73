/*
 * Shows one notice's detail page from the server in a WebView, under a title bar whose back icon
 * closes the activity. The notice id comes from the noticeid extra set by NoticeList, and a
 * progress dialog stays up until the WebView reports the page finished.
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

public class NoticeDetail extends Activity {
	/*
	 * ――概述：显示项目、管理公告的详情，通过webview加载URL资源的方式
	 */
	private String url, noticeid;
	private ImageView back_Btn; // 返回按钮
	private TextView title_TextView;
	private WebView webview; // 网络连接加载URL所需的WebView对象
	private ProgressDialog dialog = null; // 进度条对话框对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticedetail);
		// 设置界面
		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("公告详情");
		dialog = ProgressDialog.show(this, "加载中..", "数据加载中..请稍等....", true,
				true);
		Thread ProjectThread = new Thread();
		ProjectThread.start();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras with noticeid, which becomes the last path
		// segment of the newsdetail URL.
		noticeid = bundle.getString("noticeid");
		webview = (WebView) findViewById(R.id.noticedetail_webview);
		// 设置资源url
		url = Constants.SERVICE_URL + "newsdetail/id/"
				+ noticeid;
		webview.loadUrl(url);
		webview.getSettings();
		// 设置WebView的加载页面时的回调函数
		webview.setWebViewClient((new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 覆写shouldOverrideUrlLoading 该方法使点击 urls 时不调用默认的浏览器来加载而是在
				// WebView 中显示
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 覆写onPageFinished 当 url 指定的页面加载完毕之后将调用该方法以关闭等待条框
				dialog.dismiss();
			}
		}));
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			case R.id.title_logo_IV:
				NoticeDetail.this.finish();
				break;
			}
		}
	}

}
