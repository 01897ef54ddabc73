/*
 * Login screen. It posts the username and password to the server's login endpoint on a background
 * thread, then passes a numeric state to msgHandler on the UI thread. httpLogin returns 1 for
 * success, 0 when the server rejects the credentials, and -1 for any HTTP, network or parsing
 * failure. On success the user fields parsed from the reply are stored as the single local user
 * row. The next screen depends on position: "客户" opens ClientAct and any other position opens
 * HomeActivity. The nickname to telephone fields are written by the login thread and read by the
 * handler after the message arrives.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/*
 * 登录界面
 */
public class MainActivity extends Activity {

	private EditText userName;
	private EditText userPassword;
	private Button login;
	private ProgressDialog progressDialog = null;
	private String user_name;
	private String user_password;
	//服务器返回的用户信息
	private String nickname, number, position, department, telephone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userName = (EditText) findViewById(R.id.userName);
		userPassword = (EditText) findViewById(R.id.userPassword);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				user_name = userName.getText().toString();
				user_password = userPassword.getText().toString();
				// Empty fields are rejected here, so no request is sent for them.
				if (user_name.equals("") || user_password.equals("")) {
					Toast.makeText(MainActivity.this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
				} else {
					// The last argument makes the dialog cancelable; the handler still acts on the
					// result when it arrives.
					progressDialog = ProgressDialog.show(MainActivity.this, "登录中..", "登录中..请稍等....", true, true);
					Thread loginThread = new Thread(new LoginThread());
					loginThread.start();
				}
			}
		});
	}

	/*
	 * 处理登录结果
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int loginState = msg.getData().getInt("loginState");
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// httpLogin fills every user field before returning 1, so position is non-null in this
			// branch.
			if (loginState == 1) {
				saveUser();
				Intent intent = new Intent();
				if (position.equals("客户")) {
					intent.setClass(MainActivity.this, ClientAct.class);
				} else {
					intent.setClass(MainActivity.this, HomeActivity.class);
				}
				startActivity(intent);
				// Finishing removes the login screen, so Back from the next screen does not return
				// here.
				finish();
			} else if (loginState == 0) {
				Toast.makeText(MainActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(MainActivity.this, "网络连接失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/*
	 * 用户信息存入本地数据库
	 */
	private void saveUser() {
		MySqlHelper mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		SQLiteDatabase db = mySqlHelper.getWritableDatabase();
		// "replace into" with a fixed keyID of 1 overwrites any previous user. This keeps one row
		// for the other screens, which read it with "select * from user".
		db.execSQL("replace into user (keyID, username, nickname, number, position, department, telephone) values (1, ?, ?, ?, ?, ?, ?)",
				new Object[] { user_name, nickname, number, position, department, telephone });
		db.close();
	}

	class LoginThread implements Runnable {
		/**
		 * Runs on a background thread because execute blocks. The result travels to the UI thread
		 * in a Bundle under "loginState".
		 */
		public void run() {
			String appURL = Constants.SERVICE_URL + "login";
			int loginState = httpLogin(user_name, user_password, appURL);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("loginState", loginState);
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	/*
	 * 返回1登录成功，0用户名或密码错误，-1网络错误
	 */
	private int httpLogin(String userName, String userPassword, String validateUrl) {
		// Starts at -1, so a non-200 status or any exception returns the network-error state.
		int loginState = -1;
		HttpPost httpRequest = new HttpPost(validateUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", userName));
		params.add(new BasicNameValuePair("password", userPassword));
		try {
			// UTF-8 form encoding carries non-ASCII usernames and passwords.
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				StringBuilder builder = new StringBuilder();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
					builder.append(s);
				}
				// The body lines are joined without separators and parsed as one JSON object.
				JSONObject jsonObject = new JSONObject(builder.toString());
				// Only the string "1" means success. loginState becomes 1 only after all five
				// fields are read, so a reply missing any of them throws and returns -1.
				if (jsonObject.getString("loginstate").equals("1")) {
					nickname = jsonObject.getString("nickname");
					number = jsonObject.getString("number");
					position = jsonObject.getString("position");
					department = jsonObject.getString("department");
					telephone = jsonObject.getString("telephone");
					loginState = 1;
				} else {
					loginState = 0;
				}
			} else {
				System.out.println("http请求失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("http异常抛出");
		}
		return loginState;
	}
}
