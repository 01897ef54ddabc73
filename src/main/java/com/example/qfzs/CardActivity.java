/*
 * Lets the logged-in user pick a photo and upload it with their nickname, number and activity
 * type, then closes on success. onCreate reads the activity type from the launching intent and the
 * user fields from the local user table. The select button opens SelectPicActivity, whose returned
 * path is kept in picPath and previewed. The upload button starts a thread that hands picPath and
 * the fields to UploadUtil. UploadUtil reports through onUploadDone, which passes the response
 * code to the handler so the Toast, finish and dialog dismissal run on the UI thread.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/*
 * 刷卡考勤(activitytype为1)和外出登记(activitytype为2)：拍照上传
 */
public class CardActivity extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
	private static final int UPLOAD_FILE_DONE = 2;
	/**
	 * Request code checked in onActivityResult to recognise the photo returned by
	 * SelectPicActivity.
	 */
	private static final int TO_SELECT_PHOTO = 3;
	//控件
	private ImageView imageView;
	private Button btn_fileselect;
	private Button btn_fileupload;
	private ProgressDialog progressDialog = null;
	//用户信息
	private String user_nickname;
	private String user_number;
	private String activitytype;
	private String picPath = null;

	/**
	 * Runs on the main thread. An arg1 of 200, the code forwarded by onUploadDone, counts as
	 * success. Any other code re-enables the upload button so the user can retry with the same
	 * photo.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_FILE_DONE:
					if (msg.arg1 == 200) {
						Toast.makeText(CardActivity.this, "上传成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(CardActivity.this, "上传失败", Toast.LENGTH_LONG).show();
						btn_fileupload.setEnabled(true);
					}
					break;
			}
			super.handleMessage(msg);
			// Dismissed after every message, so the dialog closes on failure as well as on
			// success.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cardactivity);
		// Only "1" selects the attendance title; any other value, such as "2", gets the outing
		// title.
		activitytype = getIntent().getExtras().getString("activitytype");
		if (activitytype.equals("1")) {
			setTitle("刷卡考勤");
		} else {
			setTitle("外出登记");
		}
		//从本地数据库读取用户数据
		MySqlHelper mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		SQLiteDatabase db = mySqlHelper.getReadableDatabase();
		Cursor ResultSet = db.rawQuery("select * from user", null);
		// Only the first row is read; MainActivity.saveUser keeps one user by replacing the row
		// with keyID 1.
		if (ResultSet.moveToNext()) {
			user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
		} else {
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		ResultSet.close();
		db.close();

		imageView = (ImageView) findViewById(R.id.CardUploadimgView);
		btn_fileselect = (Button) findViewById(R.id.CardUpload_Camera_Btn);
		btn_fileupload = (Button) findViewById(R.id.CardFileUpload_Btn);
		btn_fileselect.setOnClickListener(this);
		btn_fileupload.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.CardUpload_Camera_Btn:
				Intent intent = new Intent(this, SelectPicActivity.class);
				startActivityForResult(intent, TO_SELECT_PHOTO);
				break;
			case R.id.CardFileUpload_Btn:
				// picPath stays null until SelectPicActivity returns a path, so an upload cannot
				// start without a photo.
				if (picPath != null) {
					progressDialog = ProgressDialog.show(CardActivity.this, "文件上传中..", "文件上传中..请稍等....", true, true);
					Thread uploadThread = new Thread(new starttoUploadFile());
					uploadThread.start();
					// Disabled so another tap cannot start a second upload; only the handler's
					// failure branch enables it again.
					btn_fileupload.setEnabled(false);
				} else {
					Toast.makeText(CardActivity.this, "请上传图片", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	/*线程类开始*/
	class starttoUploadFile implements Runnable {  //上传线程
		/**
		 * Runs on its own thread so the blocking upload stays off the UI thread. The listener is
		 * set before uploadFile because the result only comes back through onUploadDone.
		 */
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("nickname", user_nickname);
			params.put("number", user_number);
			params.put("activitytype", activitytype);
			UploadUtil uploadUtil = UploadUtil.getInstance();
			uploadUtil.setOnUploadProcessListener(CardActivity.this);  //设置监听器监听上传状态
			uploadUtil.uploadFile(picPath, "photo", Constants.SERVICE_URL + "cardupload", params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves any earlier picPath and preview in place.
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			picPath = data.getStringExtra("photo_path");
			imageView.setImageBitmap(BitmapFactory.decodeFile(picPath));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		// Called from the upload thread; the Message moves the response code to the handler's
		// thread before any view is touched.
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
	}

	@Override
	public void initUpload(int fileSize) {
	}
}
