/*
 * Lets the user send a repair note for one project, with an optional photo. onCreate takes
 * projectid from the launching intent. The camera button opens SelectPicActivity, and
 * onActivityResult stores the returned path and shows a preview. The upload button checks the text
 * and then starts a worker thread. That thread either posts projectid and content as a form, or
 * passes the photo path and the same fields to UploadUtil. Both paths end in an UPLOAD_FILE_DONE
 * message, which the handler turns into a toast, closing the activity on success. picPath and
 * content are set on the UI thread and read by the worker threads.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ProjectRepair extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener{

	/**
	 * These are the Message.what codes the handler switches on, except TO_SELECT_PHOTO, which is
	 * the request code passed to startActivityForResult and checked in onActivityResult.
	 */
	private static final int TO_UPLOAD_FILE = 1;
	private static final int UPLOAD_FILE_DONE = 2;// 上传文件响应
	private static final int TO_SELECT_PHOTO = 3;// 选择照片
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5;
	private static final int LOAD_PROJECT = 6;

	private ProgressDialog progressDialog = null;// 对话框
	private EditText edittext_content;
	private Button btn_fileselect;
	private Button btn_fileupload;
	private ImageView imageView;

	/**
	 * Stays null until a photo is picked. It decides whether the upload button posts text only or
	 * a multipart upload.
	 */
	private String picPath = null;
	private String projectid;
	private String content = null;

	// 使用Handler给Activity传递信息
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case TO_UPLOAD_FILE:
					toUploadFile();
					break;
				case UPLOAD_INIT_PROCESS:
					break;
				case UPLOAD_IN_PROCESS:
					break;
				case UPLOAD_FILE_DONE:
					// 文字提交成功时为1，图片上传成功时为HTTP状态码200
					if (msg.arg1 != 1 && msg.arg1 != HttpStatus.SC_OK) {
						Toast.makeText(ProjectRepair.this, "上传失败", Toast.LENGTH_LONG).show();
						break;
					}
					Toast.makeText(ProjectRepair.this, "上传成功", Toast.LENGTH_LONG)
							.show();
					ProjectRepair.this.finish();
					break;
				}
				// Every message dismisses the dialog, progress messages included, not only
				// UPLOAD_FILE_DONE.
				super.handleMessage(msg);
				if(progressDialog!=null) 
				progressDialog.dismiss();
			}
		};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectrepair);
		Intent intent = this.getIntent();
		// The launching intent must carry extras; projectid is sent with every submission, whether
		// text-only or with a photo.
		projectid = intent.getExtras().getString("projectid");
		
		edittext_content = (EditText)this.findViewById(R.id.repair_editText);

		btn_fileselect = (Button) this.findViewById(R.id.Repair_Camera_Btn);
		btn_fileupload = (Button) this.findViewById(R.id.RepairUpload_Btn);

		imageView = (ImageView) this.findViewById(R.id.RepairImgView);

		btn_fileselect.setOnClickListener(this);
		btn_fileupload.setOnClickListener(this);
	}
	public void onClick(View v) {
	    switch (v.getId()) {
	    case R.id.Repair_Camera_Btn: {
				//选择图片
				Intent intent = new Intent(ProjectRepair.this, SelectPicActivity.class);
				startActivityForResult(intent, TO_SELECT_PHOTO);
			break;
		}
	    case R.id.RepairUpload_Btn: {	
	    	// getText().toString() never yields null here, so an empty field is what the check
	    	// below catches.
	    	content = edittext_content.getText().toString();
	    	if(content==null||content.equals("")){
	    		Toast.makeText(this,"请填写内容",Toast.LENGTH_LONG).show();
	    	}else{
	    		//先判断是否提交图片
	    		if(picPath==null){
	    			progressDialog = ProgressDialog.show(ProjectRepair.this, "文件上传中..", "文件上传中..请稍等....", true, true);
	    			Thread loginThread = new Thread(new starttoText());
	    			loginThread.start();
	    		}else{
	    			progressDialog = ProgressDialog.show(ProjectRepair.this, "文件上传中..", "文件上传中..请稍等....", true, true);
					Thread loginThread = new Thread(new starttoUploadFile());
					loginThread.start();
	    		}
	    	}
			break;
		}
	    }
	}
	 // 提交文字
    class starttoText implements Runnable{		
		/**
		 * Runs off the UI thread. loginState is put in arg1, and the handler reports success only
		 * for 1.
		 */
		public void run() {
			int loginState;
			loginState=starttoText();
			progressDialog.dismiss();
			Message m =Message.obtain();
			m.what = UPLOAD_FILE_DONE;
			m.arg1	=loginState;
			handler.sendMessage(m);
		}
    } 
    // 提交图片
    class starttoUploadFile implements Runnable{		
		public void run() {
			toUploadFile();
		}
    } 
	/**
	 * Sends projectid and content as a UTF-8 form to repairsubmit, the same URL the photo upload
	 * uses. The response body is never read: HTTP 200 gives 1, and any other status or any
	 * exception gives -1.
	 */
	private int starttoText(){
		int loginState=-1;
		String validateUrl = Constants.SERVICE_URL + "repairsubmit";
		HttpPost httpRequest = new HttpPost(validateUrl);
		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("projectid", projectid));
		params.add(new BasicNameValuePair("content", content));
		try
		{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				loginState=1;
			}
			else 
			{
			loginState=-1;
			}
	 
			}
				catch (Exception e){
				e.printStackTrace();
				loginState=-1;
			}
		return loginState;
	}
	// 上传服务器响应回调
    public void onUploadDone(int responseCode, String message) {
			// UploadUtil calls this when the upload finishes. responseCode goes into arg1, so the
			// handler reports success only for 200.
			progressDialog.dismiss();
			Message msg = Message.obtain();
			msg.what = UPLOAD_FILE_DONE;
			msg.arg1 = responseCode;
			msg.obj = message;
			handler.sendMessage(msg);
	}
    /**
     * Registers this activity as the listener before starting, so onUploadDone, onUploadProcess
     * and initUpload are called back here. The picture at picPath is sent under the field name
     * "photo", along with projectid and content.
     */
    public void toUploadFile() {
		String fileKey = "photo";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("projectid", projectid);
		params.put("content", content);
		String requestURL=Constants.SERVICE_URL + "repairsubmit";
		uploadUtil.uploadFile(picPath,fileKey, requestURL,params);	
	}
    /**
     * Progress and size are forwarded as arg1, but the handler's cases for them do nothing, so
     * only the dialog dismissal follows.
     */
    public void onUploadProcess(int uploadSize) {
			Message msg = Message.obtain();
			msg.what = UPLOAD_IN_PROCESS;
			msg.arg1 = uploadSize;
			handler.sendMessage(msg);
	}
    
	public void initUpload(int fileSize) {		
			Message msg = Message.obtain();
			msg.what = UPLOAD_INIT_PROCESS;
			msg.arg1 = fileSize;
			handler.sendMessage(msg);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick skips this block, so a photo chosen earlier stays in picPath and is
		// still uploaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case TO_SELECT_PHOTO:
				picPath = data.getStringExtra("photo_path");
				// The image is decoded at half its size for the preview only. For example,
				// 2000x1500 becomes 1000x750. The file that gets uploaded is unchanged. A file that
				// cannot be decoded shows no preview.
		        //预览图缩小为一半
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bm = BitmapFactory.decodeFile(picPath, options);
				imageView.setImageBitmap(bm);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
