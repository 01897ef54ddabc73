/*
 * Shows a fixed page from the server in a full-screen WebView under a custom title bar. A
 * cancelable progress dialog stays up until the WebView reports that a page has finished loading,
 * and tapping the title-bar image closes the activity.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private ImageView back_Btn;// 返回按钮

	private TextView title_TextView;
	private WebView webview;
	private ProgressDialog dialog = null;
	private String noticeid;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticedetail);

	
		// 返回按钮
		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);

		
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("关于装修千里眼");

		// 公告详情展示区域
		webview = (WebView) findViewById(R.id.noticedetail_webview);
		   dialog = ProgressDialog.show(this, "加载中..", "数据加载中..请稍等....",
                   true, true);	
				Thread ProjectThread = new Thread();
				ProjectThread.start();
			
			// 固定的公告id
			noticeid = "100";
			
			// The id is fixed, so the address is always Constants.ABOUT_URL followed by "100".
			url = Constants.ABOUT_URL + noticeid;

		
			// Loading starts before the client is set, but the load runs asynchronously, so the
			// client set later in onCreate still receives onPageFinished.
			webview.loadUrl(url);
			

			webview.getSettings();
			//如果不设置WebViewClient，请求会跳转系统浏览器 
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
				
				
				// This runs on every finished page, including later link navigations, not only the
				// first load.
				dialog.dismiss();
						
				}
				

			});
		
		// 为返回按钮设置一个监听器
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			case R.id.title_logo_IV:
				AboutActivity.this.finish();
				break;
			default:
				break;
			}
		}
	}

}
