/*
 * Shows the discussion page for one project address: the address from the launching Intent becomes
 * the screen title and, URL-encoded, the last path segment of the page loaded into the WebView.
 * The back button closes the screen, and the add button opens TackNew with the same address so a
 * new entry goes to the same project.
 */
package com.example.qfzs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
 * 项目讨论页：显示一个项目的讨论，可新增讨论
 */
public class TackList extends Activity {

	private ImageView back_Btn;
	private ImageView add_Btn;
	private TextView title_TextView;
	private WebView webview;
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tacklist);
		back_Btn = (ImageView) findViewById(R.id.back_btn_talklist);
		add_Btn = (ImageView) findViewById(R.id.add_btn_talklist);
		title_TextView = (TextView) findViewById(R.id.title_talklist);
		webview = (WebView) findViewById(R.id.my_webview);

		// The launching Intent must carry extras with an "address" string; it is kept in a field
		// because the add button forwards it later.
		address = getIntent().getExtras().getString("address");
		title_TextView.setText(address);
		try {
			// URLEncoder uses form encoding, so an address such as "A B" is sent as "A+B", and
			// non-ASCII characters become UTF-8 percent escapes.
			webview.loadUrl(Constants.TALK_URL + "/address/" + URLEncoder.encode(address, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//在WebView中打开链接
		webview.setWebViewClient(new WebViewClient());

		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
		add_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.back_btn_talklist:
					finish();
					break;
				case R.id.add_btn_talklist:
					Intent intent = new Intent(TackList.this, TackNew.class);
					Bundle bundle = new Bundle();
					bundle.putString("address", address);
					intent.putExtras(bundle);
					startActivity(intent);
					break;
			}
		}
	}
}
