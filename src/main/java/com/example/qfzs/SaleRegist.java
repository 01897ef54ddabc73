/*
 * Marketing registration form. A submit needs a client name and first phone number. It sends
 * those, the other form fields and the stored user's nickname and number to the saleregist
 * endpoint on a background thread. SaleToSubmit returns 1 on HTTP 200 and -1 otherwise. SaleSubmit
 * puts that value in a Bundle under "isNetError", and msgHandler treats 1 as success (toast and
 * finish) and anything else as failure. On failure the form stays filled for another try. The
 * params list is filled on the UI thread before the thread starts and read by that thread.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/*
 * 营销备案
 */
public class SaleRegist extends Activity implements OnClickListener {

	private EditText sale_clientName, sale_address, sale_telephone_one, sale_telephone_two, sale_remark;
	private Spinner spinner;
	private ProgressDialog progressDialog = null;
	private String user_nickname, user_number;
	private String actiontype;
	/**
	 * The selected string itself is sent as the "way" parameter.
	 */
	private static final String[] saleWays = { "电话营销", "上门营销", "小区活动", "朋友介绍", "网络", "其它" };  //营销方式
	/**
	 * Cleared before each fill, so a resubmission after a failure does not repeat fields.
	 */
	private List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saleregist);
		// Not interpreted here; it is forwarded to the server as "actiontype".
		actiontype = getIntent().getExtras().getString("actiontype");

		MySqlHelper mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		SQLiteDatabase db = mySqlHelper.getReadableDatabase();
		Cursor ResultSet = db.rawQuery("select * from user", null);
		// Only the first user row is read; without one, nickname and number are sent as null.
		if (ResultSet.moveToNext()) {
			user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
		} else {
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		ResultSet.close();
		db.close();

		sale_clientName = (EditText) findViewById(R.id.sale_clientName);
		sale_address = (EditText) findViewById(R.id.sale_address);
		sale_telephone_one = (EditText) findViewById(R.id.sale_telephone_one);
		sale_telephone_two = (EditText) findViewById(R.id.sale_telephone_two);
		sale_remark = (EditText) findViewById(R.id.sale_remark);
		spinner = (Spinner) findViewById(R.id.Spinner_way);
		ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, saleWays);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinneradapter);
		((Button) findViewById(R.id.slae_submit)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String clientName = sale_clientName.getText().toString();
		String telephoneOne = sale_telephone_one.getText().toString();
		// Only the client name and first phone are required; address, second phone and remark may
		// be empty strings.
		if (clientName.equals("") || telephoneOne.equals("")) {
			Toast.makeText(this, "请填写客户姓名和电话", Toast.LENGTH_LONG).show();
		} else {
			params.clear();
			params.add(new BasicNameValuePair("nickname", user_nickname));
			params.add(new BasicNameValuePair("number", user_number));
			params.add(new BasicNameValuePair("actiontype", actiontype));
			params.add(new BasicNameValuePair("clientname", clientName));
			params.add(new BasicNameValuePair("address", sale_address.getText().toString()));
			params.add(new BasicNameValuePair("telephoneone", telephoneOne));
			params.add(new BasicNameValuePair("telephonetwo", sale_telephone_two.getText().toString()));
			params.add(new BasicNameValuePair("way", (String) spinner.getSelectedItem()));
			params.add(new BasicNameValuePair("remark", sale_remark.getText().toString()));
			// The dialog is cancelable; msgHandler still shows the result when the thread
			// finishes.
			progressDialog = ProgressDialog.show(SaleRegist.this, "提交中..", "提交中..请稍等....", true, true);
			Thread submitThread = new Thread(new SaleSubmit());
			submitThread.start();
		}
	}

	/**
	 * Runs on the submit thread and reads only the status code, not the body. A non-200 status and
	 * any exception both give -1.
	 */
	private int SaleToSubmit() {
		HttpPost httpRequest = new HttpPost(Constants.SERVICE_URL + "saleregist");
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return 1;
			}
			System.out.println("http请求失败");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// 1 is what SaleToSubmit returns for HTTP 200; -1 covers every failure.
			if (msg.getData().getInt("isNetError") == 1) {
				Toast.makeText(SaleRegist.this, "提交成功!", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(SaleRegist.this, "提交失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	class SaleSubmit implements Runnable {
		public void run() {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", SaleToSubmit());
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}
}
