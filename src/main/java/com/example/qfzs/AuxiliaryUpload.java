/*
 * Lets the user pick a photo and a project, then posts the photo with the project address and the
 * stored nickname to one of three server endpoints chosen by materialtype. onCreate reads the user
 * row from the local SQLite database and starts a thread that posts nickname and number to the
 * project-list endpoint, appending each returned address to list. Photo and project choices come
 * back through onActivityResult, which sets picPath or address. The upload button needs both
 * before it starts a thread that runs toUploadFile. UploadUtil reports back through the listener
 * methods, which post Messages to handler so results are handled on the UI thread.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuxiliaryUpload extends Activity implements View.OnClickListener, UploadUtil.OnUploadProcessListener{
	/*主要变量*/
	private static final int TO_UPLOAD_FILE = 1;
	/**
	 * Message.what codes for handler; any value other than UPLOAD_FILE_DONE skips its switch and
	 * only dismisses progressDialog.
	 */
	private static final int UPLOAD_FILE_DONE =  2; 
	private static final int TO_SELECT_PHOTO = 3;
	private static final int UPLOAD_INIT_PROCESS = 4;
	private static final int UPLOAD_IN_PROCESS = 5; 
	private static final int LOAD_PROJECT = 6;
	/**
	 * Request code for FindMyProject; TO_SELECT_PHOTO serves as the request code for
	 * SelectPicActivity.
	 */
	private static final int FIND_MY_PROJECT_AUXUP = 300;
	//控件
	private ImageView imageView;
	private Button btn_fileselect;
	private Button btn_fileupload;

	

	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	/**
	 * Begins with the placeholder added in onCreate; LoadProject appends project addresses to it
	 * from its background thread.
	 */
	private List<String> list = new ArrayList<String>();
	private TextView selected_address;
	private LinearLayout My_auxili_findproject;
	
	
	private ProgressDialog progressDialog = null;
	
	//用户信息
	private String user_nickname;
	private String user_number;
	/**
	 * Stays null until a project is chosen, and the upload button refuses to start while it is
	 * null or the placeholder.
	 */
	private String address = null;
	private String materialtype;
	/**
	 * Path returned by SelectPicActivity; null until a photo is picked, which the upload button
	 * checks before anything else.
	 */
	private String picPath = null;
	//数据库读取工具类
	private  MySqlHelper mySqlHelper;
	private  SQLiteDatabase db;
	
	
	/**
	 * Created with the activity on the UI thread, so worker threads and UploadUtil callbacks reach
	 * the views through it. A done message with a code other than 200 re-enables the upload
	 * button; 200 closes this screen and opens Auxiliarymaterial with fromtype 2, which selects
	 * its list tab. Every message, whatever its what, ends by dismissing progressDialog.
	 */
	private Handler handler = new Handler() {  
	    @Override  
	    public void handleMessage(Message msg) {  
	        switch (msg.what) {  
		        case UPLOAD_FILE_DONE:  
		            if (msg.arg1 != 200) {
		                Toast.makeText(AuxiliaryUpload.this, "上传失败", Toast.LENGTH_LONG).show();
		                btn_fileupload.setEnabled(true);
		                break;
		            }
		            Toast.makeText(AuxiliaryUpload.this, "上传成功", Toast.LENGTH_LONG).show();
		            finish();
		            Intent intent = new Intent();  
		            intent.setClass(AuxiliaryUpload.this,Auxiliarymaterial.class);
		            Bundle bundle = new Bundle();//创建一个bundle  
		            bundle.putString("materialtype", materialtype);
		            bundle.putString("fromtype", "2");
		            bundle.putString("address", address);
		            intent.putExtras(bundle);
		            startActivity(intent);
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
		setContentView(R.layout.auxiliaryupload);
		selected_address = (TextView)findViewById(R.id.My_auxili_selected_project);
		list.add("请选择项目");
		
		//从本地数据库读取用户数据
		mySqlHelper = new MySqlHelper(AuxiliaryUpload.this,"qfzs.db" ,null , 1); 
		db = mySqlHelper.getReadableDatabase(); 
		
		Cursor ResultSet = db.rawQuery("select * from user", null); 
		
		// Only the first row of user is read; if the table is empty, nickname and number stay null
		// for the project request and the upload.
		if(ResultSet.moveToNext()){
			user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
		}else{
			Toast.makeText(AuxiliaryUpload.this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		
		ResultSet.close();
		// The cursor and database are closed at once, as nothing later in this class reads db.
		db.close();
		//获取我的项目
		progressDialog = ProgressDialog.show(AuxiliaryUpload.this,"读取项目..","读取项目中..请稍等....",true,true);
		// Project loading runs off the UI thread; its LOAD_PROJECT message reaches handler, where
		// its only effect is dismissing the dialog shown just above.
		Thread loginThread = new Thread(new LoadProject());
		loginThread.start();
		
		
		imageView = (ImageView) findViewById(R.id.uploadimgView);
		btn_fileselect = (Button) findViewById(R.id.AuxiliaryUpload_Camera_Btn);
		btn_fileupload = (Button) findViewById(R.id.AuxiliaryFileUpload_Btn);
		Intent intent_type = getIntent();
		Bundle bundle_type = intent_type.getExtras();
		// The launching Intent must carry materialtype; it picks the button label here and the
		// endpoint and type field in toUploadFile.
		materialtype = bundle_type.getString("materialtype");
		if(materialtype.equals("1")){
			btn_fileupload.setText("提交辅材单");
		}else if(materialtype.equals("2")){
			btn_fileupload.setText("提交主材单");
		}else if(materialtype.equals("3")){
			btn_fileupload.setText("提交外加工单");
		}else if(materialtype.equals("4")){
			btn_fileupload.setText("提交辅材退货单");
		}else if(materialtype.equals("5")){
			btn_fileupload.setText("提交主材退货单");
		}else if(materialtype.equals("6")){
			btn_fileupload.setText("提交外加工退货单");
		}else if(materialtype.equals("9")){
			btn_fileupload.setText("提交零配单");
		}else if(materialtype.equals("11")){
			btn_fileupload.setText("辅材验收");
		}else if(materialtype.equals("12")){
			btn_fileupload.setText("主材验收");
		}else if(materialtype.equals("13")){
			btn_fileupload.setText("安装材料验收");
		}else if(materialtype.equals("21")){
			btn_fileupload.setText("工程延期单");
		}else if(materialtype.equals("22")){
			btn_fileupload.setText("单项工程工程量签证单");
		}else if(materialtype.equals("23")){
			btn_fileupload.setText("工程部工程变更单");
		}else if(materialtype.equals("24")){
			btn_fileupload.setText("备用金领取单");
		}else if(materialtype.equals("25")){
			btn_fileupload.setText("人工工资领取单");
		}
		else{
			btn_fileupload.setText("提交");
		}
		
		btn_fileselect.setOnClickListener(this);
		btn_fileupload.setOnClickListener(this);
		My_auxili_findproject = (LinearLayout)findViewById(R.id.My_auxili_findproject);
		My_auxili_findproject.setOnClickListener(this);
	}

	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{  
	  
	    public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
	    {
	    	// Sets address to the text of the chosen item, so picking the placeholder at position
	    	// 0 leaves an address the upload button rejects.
	    	address = adapter.getItem(arg2);
	    }  
	    public void onNothingSelected(AdapterView<?> arg0) {
	    	
	    }  
	}

	/*线程类开始*/
	class LoadProject implements Runnable{  //读取项目线程
        public void run() {  
        	String appURL = Constants.SERVICE_URL + "projectselect";
        	// Returns 1 on success and -1 on any failure; the value travels to handler in arg1.
        	int loginState = httpGetMyProjct(user_nickname,user_number,appURL);
        	
			Message msg = Message.obtain();
			msg.what = LOAD_PROJECT;
			msg.arg1=loginState;
			handler.sendMessage(msg);
        }  
	}
	/*http进行项目读取*/
	private int httpGetMyProjct(String userName,String userNumber,String validateUrl)
	{  
		// Posts nickname and number as a UTF-8 form. On HTTP 200 the body is read line by line,
		// joined without newlines, parsed as an object holding a projectlist array, and the
		// address of each entry is appended to list. A non-200 status or any thrown exception
		// gives -1.
		int loginState = -1;  
		
		HttpPost httpRequest = new HttpPost(validateUrl);  
		List <NameValuePair> params = new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("nickname", userName));  
		params.add(new BasicNameValuePair("number", userNumber));  

		try  
		{  
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);  
			if (httpResponse.getStatusLine().getStatusCode() == 200)  
			{    
				StringBuilder builder = new StringBuilder();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()){
					builder.append(s);
					}
				JSONObject jsonobject = new JSONObject(builder.toString());
				JSONArray mJSONArray = jsonobject.getJSONArray("projectlist");

				// The per-item try skips one bad entry and keeps the rest; for example three items
				// where the second lacks address add two addresses and still return 1.
				for(int i=0;i<mJSONArray.length();i++){  
					try {  
						JSONObject jsonItem = mJSONArray.getJSONObject(i);  //获得JSONArray中的一组数据存入JSONObject中

						String projectaddress = jsonItem.getString("address");
						list.add(projectaddress);
					      
					} catch (JSONException e) {  
						e.printStackTrace();  
					}
				}
				loginState = 1;  
			}else{  
				loginState = -1;  
				System.out.println("http请求失败");  
			}  
		}catch (Exception e){
			e.printStackTrace();  
			loginState = -1;  
			System.out.println("http异常抛出");
		}
		return loginState;  
	}
	/*线程类结束*/
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.My_auxili_findproject:
			Intent intent2 = new Intent(this,FindMyProject.class);
			startActivityForResult(intent2,FIND_MY_PROJECT_AUXUP);
			break;
		case R.id.AuxiliaryUpload_Camera_Btn:
			Intent intent = new Intent(this, SelectPicActivity.class);
			startActivityForResult(intent, TO_SELECT_PHOTO);
			break;
		case R.id.AuxiliaryFileUpload_Btn:
			if(picPath != null){
				// Both a photo and a project are required. The button stays disabled during the
				// upload and is enabled again by handler only when the upload fails.
				if(address == null || address == "请选择项目"){
					Toast.makeText(AuxiliaryUpload.this,"请选择项目", Toast.LENGTH_LONG).show();
				}else{
					//调用线程
					progressDialog = ProgressDialog.show(AuxiliaryUpload.this,"文件上传中..","文件上传中..请稍等....",true,true);
					Thread loginThread = new Thread(new starttoUploadFile());
					loginThread.start();				
					btn_fileupload.setEnabled(false);
				}
			}else{
				Toast.makeText(AuxiliaryUpload.this,"请上传图片", Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}
	
	/*线程类开始*/
	class starttoUploadFile implements Runnable{  //上传线程
        public void run() {  
        	toUploadFile();
        }  
	}
	/*线程类结束*/
	
	/**
	 * 上传服务器具体操作文件
	 */
	public void toUploadFile()
	{
		// Runs on the upload thread. The photo goes under the form field photo, with address and
		// nickname; materialtype decides the endpoint and the type field.
		String fileKey = "photo";
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
		Map<String, String> params = new HashMap<String, String>();
		params.put("address", address);
		params.put("nickname",user_nickname );
		String requestURL = null;
		// Order and return codes 1 to 6 and 9 are sent unchanged to auxilarymtupload.
		if(materialtype.equals("1")||materialtype.equals("2")||materialtype.equals("3")||materialtype.equals("4")||materialtype.equals("5")||materialtype.equals("6")||materialtype.equals("9")){
			params.put("type", materialtype);
			requestURL = Constants.SERVICE_URL + "auxilarymtupload";
		}else if(materialtype.equals("11")||materialtype.equals("12")||materialtype.equals("13")){
			if(materialtype.equals("11")){
				params.put("type", "1");
			}
			if(materialtype.equals("12")){
				params.put("type", "2");
			}
			if(materialtype.equals("13")){
				params.put("type", "3");
			}
			requestURL = Constants.SERVICE_URL + "materialcheck";
		}else if(materialtype.equals("21")||materialtype.equals("22")||materialtype.equals("23")||materialtype.equals("24")||materialtype.equals("25")){
			if(materialtype.equals("21")){
				params.put("type", "1");
			}
			if(materialtype.equals("22")){
				params.put("type", "2");
			}
			if(materialtype.equals("23")){
				params.put("type", "3");
			}
			if(materialtype.equals("24")){
				params.put("type", "4");
			}
			if(materialtype.equals("25")){
				params.put("type", "5");
			}
			requestURL = Constants.SERVICE_URL + "managercheck";
		}
		else{
			//在上传线程里，提示和关闭要交给UI线程，也不再上传
			handler.post(new Runnable() {
				public void run() {
					Toast.makeText(AuxiliaryUpload.this,"提交类型错误，找不到提交类型错误!", Toast.LENGTH_SHORT).show();
					AuxiliaryUpload.this.finish();
				}
			});
			// No upload starts, so onUploadDone is never called and the upload button stays
			// disabled until the screen closes.
			return;
		}
		
		// Completion and progress come back through the listener methods registered above.
		uploadUtil.uploadFile(picPath, fileKey, requestURL, params);
	}
	
	
	/**
	 * 选图或选项目后回调的方法
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//重写回调函数，接收从第二个Activity返回的状态
		if (resultCode == RESULT_OK && requestCode == TO_SELECT_PHOTO) {
			// 读取选中的图片
			picPath = data.getStringExtra("photo_path");
			// The preview is rotated to match the EXIF orientation, but the upload still sends the
			// file at picPath unchanged.
			int degree = getBitmapDegree(picPath);//获取相片拍摄角度
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2; //解码时就缩小一半，不解出原图
			Bitmap bm = BitmapFactory.decodeFile(picPath, options);
			Matrix matrix = new Matrix();
			matrix.postRotate(degree); /*按拍摄角度旋转*/  
			// With filtering on, the matrix rotates the decoded image; e.g. a 4000x3000 photo
			// decodes at 2000x1500 and with degree 90 becomes 1500x2000.
			Bitmap resizeBmp = bm == null ? null : Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);  
			// createBitmap can return its source bitmap when no change is needed, so the source is
			// recycled only when a new bitmap was made, which keeps the shown bitmap alive.
			if (resizeBmp != bm) bm.recycle();

			//显示图片
			imageView.setImageBitmap(resizeBmp);
		}else if(requestCode == FIND_MY_PROJECT_AUXUP){
			// This branch does not check resultCode; it acts on any returned data.
			if(data!=null)  
			{  
				Bundle bundle = data.getExtras();  
				@SuppressWarnings("unused")
				String projectid = bundle.getString("projectid");  
				address = bundle.getString("address");  
				selected_address.setText(address);
			} 
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Maps the EXIF orientation to a clockwise rotation of 90, 180 or 270 degrees; normal,
	 * mirrored or unknown values, and a file ExifInterface cannot read, give 0.
	 */
	private int getBitmapDegree(String path) {
		 int degree = 0;
		 try{  
		        // 从指定路径下读取图片，并获取其EXIF信息  
		        ExifInterface exifInterface = new ExifInterface(path);  
		        // 获取图片的旋转信息  
		        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  
		                ExifInterface.ORIENTATION_NORMAL);  
		        switch (orientation)
		        {  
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
	 * 上传服务器响应回调
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		// These listener methods may be called off the UI thread, so each only wraps its arguments
		// in a Message; responseCode goes in arg1, which handler compares to 200.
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


}
