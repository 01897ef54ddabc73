/*
 * Lets the user compose a discussion post for the address passed in the launching intent, with an
 * optional photo. onCreate copies the user's nickname and number from the first row of the local
 * "user" table. The upload button then sends those fields, the address and the text on a worker
 * thread, either as a plain form POST when no photo is chosen or through UploadUtil with the photo
 * file. Both paths end in an UPLOAD_FILE_DONE message to the handler on the main thread, which
 * reports the result and on success returns to TackList. picPath, content and the user fields are
 * set on the main thread before the worker reads them.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TackNew extends Activity implements OnGetGeoCoderResultListener,
		UploadUtil.OnUploadProcessListener {
	/**
	 * Shown by the click handler, then dismissed by whichever upload path finishes and again in
	 * the handler.
	 */
	private ProgressDialog progressDialog = null;
	private final static int TO_UPLOAD_FILE = 1;
	private final static int UPLOAD_FILE_DONE = 2; // 上传文件完成
	/**
	 * Request code for SelectPicActivity, matched in onActivityResult.
	 */
	private static final int TO_SELECT_PHOTO = 3;
	/**
	 * Progress codes sent by the UploadUtil callbacks; the handler only acts on UPLOAD_FILE_DONE
	 * and lets these fall to default.
	 */
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	private static final int LOAD_PROJECT = 6;
	// 返回按钮
	private ImageView back_Btn;
	// 标题文字
	private TextView title_TextView;
	// 选择图片按钮
	private Button btn_fileselect;
	// 上传按钮
	private Button btn_fileupload;
	private ImageView imageView;
	private EditText edittext_content;
	private MySqlHelper mySqlHelper;
	private SQLiteDatabase db;
	private String user_nickname;
	private String user_number;
	// 本地图片路径
	private String picPath = null;
	// 发帖内容
	private String content = null;
	/**
	 * Taken from the launching intent and sent with every post and back to TackList.
	 */
	private String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.talknew);
		edittext_content = (EditText) findViewById(R.id.newtalk_editText);
		btn_fileselect = (Button) findViewById(R.id.TalkNew_Camera_Btn);
		btn_fileupload = (Button) findViewById(R.id.TalkNewUpload_Btn);
		imageView = (ImageView) findViewById(R.id.TalkNewimgView);

		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("新增讨论");

		Intent intent_type = getIntent();
		Bundle bundlest = intent_type.getExtras();
		// The launching intent must carry extras, otherwise bundlest is null here.
		address = bundlest.getString("address");
		mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		db = mySqlHelper.getReadableDatabase();
		// Only the first row is read; if the table is empty the toast shows and both user fields
		// stay null.
		Cursor ResultSet = db.rawQuery("select * from user", null);
		if (ResultSet.moveToNext()) {
			user_nickname = ResultSet.getString(
					ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(
					ResultSet.getColumnIndex("number")).toString();
		} else {
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!",
					Toast.LENGTH_SHORT).show();
		}
		// The cursor and database are closed at once, since later code only uses the copied
		// strings.
		ResultSet.close();
		db.close();
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		btn_fileselect.setOnClickListener(mOnclickListener);
		btn_fileupload.setOnClickListener(mOnclickListener);
		back_Btn.setOnClickListener(mOnclickListener);

	}

	/**
	 * One listener for all three buttons, dispatched by view id.
	 */
	private class MyOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			// 选择文件
			case R.id.TalkNew_Camera_Btn:
				Intent intent = new Intent(TackNew.this,
						SelectPicActivity.class);
				startActivityForResult(intent, TO_SELECT_PHOTO);
				break;
			// 文件上传
			case R.id.TalkNewUpload_Btn:
				// Captured here on the main thread so the worker threads read a fixed value.
				content = edittext_content.getText().toString();
				// 判断非空
				if (content == null || content.equals("")) {
					Toast.makeText(TackNew.this, "请填写内容", Toast.LENGTH_LONG)
							.show();
				} else {
					// A null picPath means no photo came back from SelectPicActivity, so only the
					// text form is posted.
					if (picPath == null) {
						// 没有图片时只提交文字
						progressDialog = ProgressDialog.show(TackNew.this, "文件上传中..",
								"文件上传中..请稍等....", true, true);
						Thread loginThread = new Thread(new starttoText());
						loginThread.start();
					} else {
						progressDialog = ProgressDialog.show(TackNew.this, "文件上传中..",
								"文件上传中..请稍等....", true, true);
						Thread loginThread = new Thread(new starttoUploadFile());
						loginThread.start();
						// Disabled only on the photo path; the handler re-enables it when the
						// upload fails.
						btn_fileupload.setEnabled(false);
					}
				}
				break;

			case R.id.title_logo_IV:
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs the blocking POST off the main thread and passes its 1 or -1 result to the handler in
	 * arg1.
	 */
	class starttoText implements Runnable {
		public void run() {
			int loginState = starttoText();
			progressDialog.dismiss();
			Message msg = Message.obtain();
			msg.what = UPLOAD_FILE_DONE;
			msg.arg1 = loginState;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Posts the four form fields UTF-8 encoded and returns 1 only for HTTP 200. Any other status,
	 * such as 500, or any exception leaves -1, which the handler shows as a failure.
	 */
	private int starttoText() {
		// 其中前面的http即代表协议名称，
		// 如果服务端提供了https服务，那就要使用“https://”，如“https://10.201.1.1:1234”,如果是http的就要用”http://”
		String validateUrl = Constants.SERVICE_URL + "projecttalksub";
		// 创建HttpPost对象。
		HttpPost httpRequest = new HttpPost(validateUrl);

		// 使用NamevaluePair来保存要传递的Post参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 添加要传递的参数
		params.add(new BasicNameValuePair("nickname", user_nickname));
		params.add(new BasicNameValuePair("number", user_number));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("content", content));

		int loginState = -1;
		try {
			// 添加请求参数到请求对象
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 发送请求并等待响应
			HttpResponse httpResponse = new DefaultHttpClient()
					.execute(httpRequest);
			// 若状态码为200，则表示请求成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				loginState = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return loginState;
	}

	class starttoUploadFile implements Runnable {
		public void run() {
			toUploadFile();
		}
	}

	// 文件上传方法
	public void toUploadFile() {
		String fileKey = "photo";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		// Registered before uploadFile so the progress and done callbacks reach this activity.
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态

		Map<String, String> params = new HashMap<String, String>();
		params.put("nickname", user_nickname);
		params.put("number", user_number);
		params.put("address", address);
		params.put("content", content);

		String requestURL = Constants.SERVICE_URL + "projecttalksub";
		uploadUtil.uploadFile(picPath, fileKey, requestURL, params);
	}

	@Override
	public void onUploadDone(int responseCode, String message) {
		progressDialog.dismiss();
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public void onUploadProcess(int uploadSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);
	}

	/**
	 * Shows the chosen photo decoded at reduced size and turned upright by its EXIF rotation.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == TO_SELECT_PHOTO) {
				picPath = data.getStringExtra("photo_path");
				int degree = getBitmapDegree(picPath);
				// 解码时长和宽就缩小一半，不解出原图
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Each side is halved, so a 4000x3000 photo decodes as 2000x1500, a quarter of the
				// pixels.
				options.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(picPath, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				// With a zero rotation createBitmap may return bm itself. The check below then
				// keeps bm from being recycled while it is displayed. A null bm gives a null
				// result, so recycle is skipped too.
				Bitmap resizeBmp = bm == null ? null : Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, true);
				if (resizeBmp != bm)
					bm.recycle();
				imageView.setImageBitmap(resizeBmp);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Normal, flipped or missing tags and
	 * read errors all give 0.
	 */
	private int getBitmapDegree(String path) {
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * 处理上传结果的Handler
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 is 1 from the text path or the HTTP code from the photo path, so both 1 and 200
			// mean success.
			switch (msg.what) {
			case UPLOAD_FILE_DONE:
				// 文字提交成功时为1，图片上传成功时为HTTP状态码200
				if (msg.arg1 != 1 && msg.arg1 != 200) {
					Toast.makeText(TackNew.this, "上传失败", Toast.LENGTH_LONG).show();
					btn_fileupload.setEnabled(true);
					break;
				}
				// 上传完成
				Toast.makeText(TackNew.this, "上传成功", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				Bundle bundlebaack = new Bundle();
				bundlebaack.putString("address", address);
				intent.putExtras(bundlebaack);
				intent.setClass(TackNew.this, TackList.class);
				// If TackList is already on the back stack, the activities above it, this one
				// included, are cleared, so the list is shown again.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			default:
				break;
			}
			// The dialog is dismissed again here for every message, including progress ones.
			super.handleMessage(msg);
			if (progressDialog != null)
				progressDialog.dismiss();
		}
	};

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	}
}
