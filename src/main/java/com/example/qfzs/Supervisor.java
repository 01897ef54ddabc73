/*
 * Supervision photo upload. The user chooses a project through FindMyProject and a photo through
 * SelectPicActivity, optionally writes an explanation, then uploads. Both picks come back through
 * onActivityResult into projectid/address and picPath. The upload runs on a background thread
 * through UploadUtil with the user, project, action type and explanation fields. UploadUtil
 * reports through onUploadDone, which hands the response code to the handler. The handler finishes
 * on 200 or re-enables the button so the user can retry.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/*
 * 工程监理：抽检问题照片(actiontype为1)和监理巡查进度照片(actiontype为2)
 */
public class Supervisor extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener {
	private static final int UPLOAD_FILE_DONE = 2;
	private static final int TO_SELECT_PHOTO = 3;
	/**
	 * Request code for the project picker, kept apart from TO_SELECT_PHOTO so onActivityResult can
	 * tell the results apart.
	 */
	private static final int FIND_MY_PROJECT_SUP = 302;
	//控件
	private ImageView imageView;
	private Button btn_fileupload;
	private TextView selected_address;
	private EditText supervisor_explain;
	private ProgressDialog progressDialog = null;
	//用户信息
	private String user_nickname;
	private String user_number;
	private String actiontype;
	private String projectid = null;
	private String address = null;
	/**
	 * Captured on the UI thread when upload is tapped and read later by the upload thread.
	 */
	private String explain;
	private String picPath = null;

	/**
	 * A response code of 200 finishes the screen; any other code re-enables the upload button. The
	 * dialog is dismissed in both cases.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_FILE_DONE:
					if (msg.arg1 == 200) {
						Toast.makeText(Supervisor.this, "上传成功", Toast.LENGTH_LONG).show();
						finish();
					} else {
						Toast.makeText(Supervisor.this, "上传失败", Toast.LENGTH_LONG).show();
						btn_fileupload.setEnabled(true);
					}
					break;
			}
			super.handleMessage(msg);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supervisorupload);
		actiontype = getIntent().getExtras().getString("actiontype");
		// Only "1" selects the problem-photo title; any other value gets the progress-photo title.
		if (actiontype.equals("1")) {
			setTitle("抽检问题照片");
		} else {
			setTitle("监理巡查进度照片");
		}
		//从本地数据库读取用户数据
		MySqlHelper mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		SQLiteDatabase db = mySqlHelper.getReadableDatabase();
		Cursor ResultSet = db.rawQuery("select * from user", null);
		// Only the first user row is read; without one, nickname and number are uploaded as null.
		if (ResultSet.moveToNext()) {
			user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
		} else {
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		ResultSet.close();
		db.close();

		selected_address = (TextView) findViewById(R.id.sup_selected_project);
		supervisor_explain = (EditText) findViewById(R.id.supervisor_explain);
		imageView = (ImageView) findViewById(R.id.SupervisorUploadimgView);
		btn_fileupload = (Button) findViewById(R.id.SupervisorFileUpload_Btn);
		btn_fileupload.setOnClickListener(this);
		((Button) findViewById(R.id.SupervisorUpload_Camera_Btn)).setOnClickListener(this);
		((LinearLayout) findViewById(R.id.sup_list_findproject)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sup_list_findproject:
				startActivityForResult(new Intent(this, FindMyProject.class), FIND_MY_PROJECT_SUP);
				break;
			case R.id.SupervisorUpload_Camera_Btn:
				startActivityForResult(new Intent(this, SelectPicActivity.class), TO_SELECT_PHOTO);
				break;
			case R.id.SupervisorFileUpload_Btn:
				explain = supervisor_explain.getText().toString();
				// The project is checked before the photo, so with neither chosen only the project
				// prompt appears.
				if (address == null) {
					Toast.makeText(Supervisor.this, "请选择项目", Toast.LENGTH_LONG).show();
				} else if (picPath == null) {
					Toast.makeText(Supervisor.this, "请上传图片", Toast.LENGTH_LONG).show();
				} else {
					progressDialog = ProgressDialog.show(Supervisor.this, "文件上传中..", "文件上传中..请稍等....", true, true);
					Thread uploadThread = new Thread(new starttoUploadFile());
					uploadThread.start();
					// Disabled so a second tap cannot start another upload; the handler's failure
					// branch enables it again.
					btn_fileupload.setEnabled(false);
				}
				break;
		}
	}

	/*线程类开始*/
	class starttoUploadFile implements Runnable {  //上传线程
		public void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("nickname", user_nickname);
			params.put("number", user_number);
			// projectid and address come from the FindMyProject result.
			params.put("projectid", projectid);
			params.put("address", address);
			params.put("actiontype", actiontype);
			params.put("explain", explain);
			UploadUtil uploadUtil = UploadUtil.getInstance();
			// The listener has to be set before uploadFile, because the result only returns
			// through onUploadDone.
			uploadUtil.setOnUploadProcessListener(Supervisor.this);  //设置监听器监听上传状态
			uploadUtil.uploadFile(picPath, "photo", Constants.SERVICE_URL + "supervisorupload", params);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			picPath = data.getStringExtra("photo_path");
			imageView.setImageBitmap(BitmapFactory.decodeFile(picPath));
		} else if (requestCode == FIND_MY_PROJECT_SUP && data != null) {
			Bundle bundle = data.getExtras();
			projectid = bundle.getString("projectid");
			address = bundle.getString("address");
			selected_address.setText(address);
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
