/*
 * Shows the logged-in client's profile screen and menu. onCreate fills the name and telephone from
 * the first row of the local user table. A worker thread then posts the stored username to the
 * getclientinfo endpoint and keeps the returned project id and project name in fields. msgHandler,
 * running on the UI thread, dismisses the progress dialog and shows that name as the address. One
 * click listener routes the six menu rows: four open project screens with the stored project id,
 * one opens the server list, and one deletes the stored user and closes the screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;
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

public class ClientAct extends Activity {

	private ProgressDialog progressDialog = null;
    private MySqlHelper mySqlHelper;
    private SQLiteDatabase db;
	private TextView user_nickname,user_telephone,user_address;
	private LinearLayout Button_PtInfo,Button_PtSpl,Button_PtCpt,Button_PtRep,Button_logou,My_list_server;
	/**
	 * Status code copied from the last network message: 1 when the client info request succeeded,
	 * -1 when it failed.
	 */
	private int isNetError;
    private String user_account;
    /**
     * Set on the worker thread from the server's projectid field; it stays null until the request
     * succeeds, so project screens opened before then receive a null projectid extra.
     */
    private String projectid;
    /**
     * Holds the server's projectname value, which the handler writes into the address view once
     * the reply arrives.
     */
    private String address;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientact);
		
		user_nickname = (TextView) findViewById(R.id.client_name);
		user_telephone = (TextView) findViewById(R.id.client_telphone);
		user_address = (TextView) findViewById(R.id.client_address);
		mySqlHelper = new MySqlHelper(this,"qfzs.db",null,1);
		db = mySqlHelper.getReadableDatabase();
		// Only the first row of the user table is read; an empty table skips the network load
		// entirely and leaves the address blank.
		Cursor ResultSet = db.rawQuery("select * from user",null);
		if(ResultSet.moveToNext()){
			user_nickname.setText(ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString());
			user_telephone.setText(ResultSet.getString(ResultSet.getColumnIndex("telephone")).toString());
			user_account = ResultSet.getString(ResultSet.getColumnIndex("username")).toString();
			//当前位置等数据从网络获取
			progressDialog = ProgressDialog.show(ClientAct.this, "数据加载中..", "数据加载中..请稍等....", true, true);
			// The HTTP call runs off the main thread, and its result comes back through
			// msgHandler, which also dismisses the progress dialog shown just above.
			Thread ProjectThread = new Thread(new LoadProjectList());
			ProjectThread.start();
		}else{
			Toast.makeText(ClientAct.this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}	
		// Cursor and database can be closed here because the worker only uses the user_account
		// string already copied out of them.
		ResultSet.close();
		db.close();		
		Button_PtInfo = (LinearLayout) findViewById(R.id.client_projectdetail);
		Button_PtSpl =(LinearLayout) findViewById(R.id.clent_spldetail);
		Button_PtCpt =(LinearLayout) findViewById(R.id.client_complaints);
		Button_PtRep =(LinearLayout) findViewById(R.id.client_repair);
		Button_logou =(LinearLayout) findViewById(R.id.client_logout);
		My_list_server = (LinearLayout) findViewById(R.id.client_list_server);
		
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		Button_PtInfo.setOnClickListener(mOnclickListener);
		Button_PtSpl.setOnClickListener(mOnclickListener);
		Button_PtCpt.setOnClickListener(mOnclickListener);
		Button_PtRep.setOnClickListener(mOnclickListener);
		Button_logou.setOnClickListener(mOnclickListener);
		My_list_server.setOnClickListener(mOnclickListener);
		
	}
    
   public void logout() {
	    // A fresh helper is opened because onCreate already closed its database; the user row
	    // whose keyID is 1 is deleted before the screen finishes.
	    mySqlHelper = new MySqlHelper(this,"qfzs.db",null,1);
	    String sqlStr = "delete from user where keyID = 1";
	    db = mySqlHelper.getWritableDatabase();
	    db.execSQL(sqlStr);
	    db.close();
	    finish();
   }
   public void serverlist(){
		 Intent intent = new Intent();
		  intent.setClass(ClientAct.this, ServerList.class);
		  startActivity(intent);
   }
   /*
    * 获取网络数据
    */
   private int httpGetProjctList(String userName,String validateUrl){
	  // Returns 1 only when the server answers HTTP 200 with a JSON object holding both projectid
	  // and projectname; a non-200 status, an I/O error or a missing key all yield -1. For example
	  // a 200 reply of {"projectid":"7","projectname":"X"} sets projectid to 7 and address to X.
	  int loginState = -1;
      HttpPost httpRequest = new HttpPost(validateUrl);			
      List<NameValuePair> params= new ArrayList<NameValuePair>();			
	  // The stored username is sent under the form key nickname.
	  params.add(new BasicNameValuePair("nickname",userName));
			  
      try{
	     httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	     HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);			

	     if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
	   	    String strResult = "";
	   	    BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			String line = "";
			// Lines are joined without separators, which is enough for a single JSON document.
			for(line = buffer.readLine();line!=null;line = buffer.readLine()){
				strResult += line;
			}
			JSONObject jsonObject = new JSONObject(strResult);
			projectid = jsonObject.getString("projectid");
			address = jsonObject.getString("projectname");
			
			loginState = 1;
	     }else{
		      loginState = -1;
		      System.out.println("http请求失败");
	     } 
     }catch(Exception e){
    	 loginState = -1;
    	 e.printStackTrace();
		 System.out.println("http异常抛出");
	 }
     return loginState;
   }

   /*
	 * 处理网络返回数据
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread because the Handler is created along with the activity, so
			// updating views here is allowed.
			isNetError = msg.getData().getInt("isNetError");
			
			//取消进度条
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if (isNetError == 1) {
				user_address.setText(address);
			} else {
				Toast.makeText(ClientAct.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
			}
		}
	};
	   
   /*
    * 读取数据
    */
   class LoadProjectList implements Runnable {
   	   public void run() {
   		  // Posts to the getclientinfo endpoint under the shared service base address.
   		  String appURL = Constants.SERVICE_URL+"getclientinfo";
		  int loginState = httpGetProjctList(user_account,appURL);
		  Message message = new Message();
   		  Bundle bundle = new Bundle();			
   		  bundle.putInt("isNetError", loginState);
   		  // The more value is stored, but this activity's handler reads only isNetError.
   		  bundle.putInt("more", 0);
   		  message.setData(bundle);
   		  msgHandler.sendMessage(message);
      }
   }
	   
   private class MyOnclickListener implements View.OnClickListener {
	   public void onClick(View v) {		   
		   // Rows are told apart by view id; the four project screens all receive the current
		   // projectid in a bundle, while logout and the server list need none.
		   int mID = v.getId();
		   switch (mID) {
			   case R.id.client_projectdetail:
		         {
		           Intent intent = new Intent();
		           Bundle bundle = new Bundle();
		           bundle.putString("projectid",projectid);
		           intent.putExtras(bundle);
		           intent.setClass(ClientAct.this, ProjectInfo.class);	           
		           startActivity(intent);
	             } break;
			   case R.id.clent_spldetail:
		         {
		           Intent intent = new Intent();
		           Bundle bundle = new Bundle();
		           bundle.putString("projectid",projectid);
		           intent.putExtras(bundle);
		           intent.setClass(ClientAct.this, ProjectSplist.class);	           
		           startActivity(intent);
	             } break;
			   case R.id.client_complaints:
		         {
			       Intent intent = new Intent();
			       Bundle bundle = new Bundle();
			       bundle.putString("projectid",projectid);
			       intent.putExtras(bundle);
			       intent.setClass(ClientAct.this, ProjectComplaints.class);
			       startActivity(intent);
		         } break;
			   case R.id.client_repair:
		        {
		           Intent intent = new Intent();
			       Bundle bundle = new Bundle();
			       bundle.putString("projectid",projectid);
			       intent.putExtras(bundle);
			       intent.setClass(ClientAct.this, ProjectRepair.class);
			       startActivity(intent);
		        } break;
			   case R.id.client_logout:
			    {
				   logout();
			    } break;
			   case R.id.client_list_server:
			    {
				   serverlist();
			    } break;
		   }   
	   }
   }
	   
}
