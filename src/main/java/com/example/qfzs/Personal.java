/*
 * Shows the logged-in user's profile from the local SQLite user table, checks the server's version
 * number in the background, and routes taps on five menu rows to other screens or to logout.
 * onCreate starts the GetVersionNumber thread, which posts a result code through msgHandler. The
 * handler runs on the main thread, dismisses the progress dialog and fills in the version label.
 * vNumber and NewVersion are written along that path and later read by versioncheck, so both stay
 * null until a successful response has been handled.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class Personal extends Activity {
	
	/**
	 * Result code copied from the last handled message: 1 for success, -1 for a non-200 status, 2
	 * when an exception was thrown.
	 */
	private int isNetError;
	/**
	 * Version string read from the server's "versionnumber" JSON field; the worker thread writes
	 * it before sending the message that the handler reads it after.
	 */
	private String vNumber;
	private MySqlHelper mySqlHelper;
	private SQLiteDatabase db;
	
	private LinearLayout My_list_notice;
	private LinearLayout My_list_server;
	private LinearLayout My_list_about;
	private LinearLayout My_list_version;
	private LinearLayout My_list_logou;
	/**
	 * Holds "0" when the server version equals Constants.VERSION_NUMBER and "1" otherwise; it is
	 * passed to VersionInfo as "versiontype".
	 */
	private String NewVersion;
	private TextView My_version_number;
	private ProgressDialog progressDialog=null;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		
		TextView user_nickname = (TextView) this.findViewById(R.id.My_logintoast);
    	TextView user_department = (TextView) this.findViewById(R.id.My_department);
    	TextView user_position = (TextView) this.findViewById(R.id.My_position);
    	TextView user_telephone = (TextView) this.findViewById(R.id.My_telphone);
		
		// An indeterminate, cancelable dialog stays up until msgHandler receives the version
		// result. The request runs on a separate thread because Android rejects network I/O on the
		// main thread.
		progressDialog=ProgressDialog.show(Personal.this,"数据加载中..","数据加载中..请稍等....",true,true);
	    Thread ProjectThread = new Thread(new GetVersionNumber());
	    ProjectThread.start();
		
	    My_version_number = (TextView) this.findViewById(R.id.My_version_number);
	    
	    mySqlHelper = new MySqlHelper(this, "qfzs.db", null,1);
		db=mySqlHelper.getReadableDatabase();
		// Only the first row is read; with an empty table the four text views keep their layout
		// text.
		Cursor ResultSet = db.rawQuery("select * from user", null);
		
		if(ResultSet.moveToNext()){
			user_nickname.setText(ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString());
			user_department.setText(ResultSet.getString(ResultSet.getColumnIndex("department")).toString());
			user_position.setText(ResultSet.getString(ResultSet.getColumnIndex("position")).toString());
			user_telephone.setText(ResultSet.getString(ResultSet.getColumnIndex("telephone")).toString());
		}
		ResultSet.close();
		// The database is closed here and reopened for writing in logout, so db is not held open
		// between the two.
		db.close();
		
		My_list_notice = (LinearLayout) this.findViewById(R.id.My_list_notice);
		My_list_server = (LinearLayout) this.findViewById(R.id.My_list_server);
		My_list_about = (LinearLayout) this.findViewById(R.id.My_list_about);
		My_list_version = (LinearLayout) this.findViewById(R.id.My_list_version);
		My_list_logou = (LinearLayout) this.findViewById(R.id.My_list_logout);
		
		MyOnclickListener mOnclickListener=new MyOnclickListener();
		My_list_notice.setOnClickListener(mOnclickListener);
		My_list_server.setOnClickListener(mOnclickListener);
		My_list_about.setOnClickListener(mOnclickListener);
		My_list_version.setOnClickListener(mOnclickListener);
		My_list_logou.setOnClickListener(mOnclickListener);
	}
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch views; any code other than 1 counts as failure and only a toast is shown.
	 */
	Handler msgHandler=new Handler(){
        public void handleMessage(Message msg){
        	
        	isNetError = msg.getData().getInt("isNetError");
            
        	if(progressDialog != null){
        		progressDialog.dismiss();
        	}
        	
        	if(isNetError == 1){		
        		// Exact string comparison: a server value "1.1" against a local "1.1" gives
        		// NewVersion "0", while any difference, even whitespace, is reported as a new
        		// version.
        		if(vNumber.equals(Constants.VERSION_NUMBER)){
        			My_version_number.setText("   版本"+Constants.VERSION_NUMBER);
        			NewVersion = ""+0;
        		}else{
        			My_version_number.setText("   有新的版本"+vNumber);
        			NewVersion = ""+1;
        		}        		
        	}else{
        		Toast.makeText(Personal.this, "数据读取失败!", Toast.LENGTH_SHORT).show();		
        	}
        }
	};
	
	class GetVersionNumber implements Runnable{
    	public void run(){
    		// Posts to the "getversion" endpoint and hands the int result to msgHandler under the
    		// key "isNetError".
    		String appURL = Constants.SERVICE_URL + "getversion";    	
    		int loginState = httpGetProjctList(appURL);
    		Message message=new Message();  //创建Message 对象
            Bundle bundle=new Bundle();
            bundle.putInt("isNetError", loginState);
            message.setData(bundle);
            msgHandler.sendMessage(message);
    	}
    }
	
	/**
	 * Sends an empty form POST and joins the response lines into one JSON string. Returns 1 after
	 * storing vNumber and -1 for a non-200 status. Returns 2 when any exception is thrown,
	 * including a JSON parse error or a missing "versionnumber" key.
	 */
	private int httpGetProjctList(String validateUrl){
		HttpPost httpRequest=new HttpPost(validateUrl);
		//使用NameValuePair来保存要传递的 Post参数` 
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 		
		try{    	    
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));    	     
			//取得HttpClient对象`  
			HttpClient httpclient = new DefaultHttpClient();  				
		    //请求HttpClient，取得HttpResponse`  
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			//请求成功` 
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
				StringBuilder sb = new StringBuilder();    
				BufferedReader buffer =new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));    
				String str = buffer.readLine();// 读取jsonStr
				while(str!=null){    
		            sb.append(str);    
		            str = buffer.readLine();    
		        }
				JSONObject JsonObject = new JSONObject(sb.toString());
				vNumber = JsonObject.getString("versionnumber");
				return 1;
			}else{ 
				return -1;                  
		    } 
		}catch (Exception e){
			e.printStackTrace();
			return 2;
		}
	}
	
	public void noticelist(){
		Intent intent = new Intent();
		intent.setClass(Personal.this,NoticeList.class);    	
		startActivity(intent);
	}
	public void serverlist(){
		Intent intent = new Intent();
		intent.setClass(Personal.this,ServerList.class);    	
		startActivity(intent);
	}
	public void about_app(){
		Intent intent = new Intent();
		intent.setClass(Personal.this,AboutActivity.class);    	
		startActivity(intent);
	}	
	/**
	 * Passes the current NewVersion and vNumber as extras; if the row is tapped before a
	 * successful check, both extras are null.
	 */
	public void versioncheck(){
		Intent intent = new Intent();
		intent.setClass(Personal.this,VersionInfo.class); 
		Bundle bundle = new Bundle();
		bundle.putString("versiontype",NewVersion);
		bundle.putString("vNumber",vNumber);
		intent.putExtras(bundle); 
		startActivity(intent);
	}
	public void logout(){
		mySqlHelper = new MySqlHelper(this,"qfzs.db",null,1);
		// Deletes only the row with keyID 1, and does so before MainActivity is started, so that
		// row is gone when the next screen opens.
		String sqlStr = "delete from user where keyID = 1"; 
		db = mySqlHelper.getWritableDatabase();
		db.execSQL(sqlStr);
		db.close();
		
		Intent intent = new Intent();
		intent.setClass(Personal.this,MainActivity.class);    	
		startActivity(intent);
	}
		
	/**
	 * One listener is shared by all five rows and dispatches on the clicked view's id; ids it does
	 * not list are ignored.
	 */
	private class MyOnclickListener implements OnClickListener{
		public void onClick(View v) {
			int mID = v.getId();
			switch(mID){
			case R.id.My_list_notice:					//公告管理
				noticelist();
				break;
			case R.id.My_list_server:					//维修记录
				serverlist();
				break;
			case R.id.My_list_about:				  	//关于我们
				about_app();
				break;
			case R.id.My_list_version:					//版本信息
				versioncheck();
				break;
			case R.id.My_list_logout:					//退出登录
				logout();
				break;
				default:break;
			}
		}
	}
}
