/*
 * Loads one project's details from the server and shows them in five labelled text views. onCreate
 * takes the project id from the intent, shows a progress dialog and starts GetProjectDetail on a
 * worker thread. httpGetProjctInfo fills the detail fields from the JSON reply and posts the
 * result code to msgHandler itself. The handler runs on the main thread and copies those fields
 * into the views. The fields are written before the message is sent, so they are set by the time
 * the handler reads them.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ProjectInfo extends Activity {
	
    private int isNetError;
    private String projectid;
    private String detail_one;
    private String detail_two;
    private String detail_three;
    private String detail_four;
    private String detail_five;
    private String detail_six;
    
    TextView textvie_one;
    TextView textvie_two;
    TextView textvie_three;
    TextView textvie_four;
    TextView textvie_five;
    TextView textvie_six;
    
    private ProgressDialog progressDialog=null;
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectdetail);
		
		Intent intent = this.getIntent();  
		// Requires a non-null extras bundle; the id is the only POST parameter.
		projectid = intent.getExtras().getString("projectid");
		
		textvie_one = (TextView) this.findViewById(R.id.projectdetail_one);
		textvie_two = (TextView) this.findViewById(R.id.projectdetail_two);
		textvie_three = (TextView) this.findViewById(R.id.projectdetail_three);
		textvie_four = (TextView) this.findViewById(R.id.projectdetail_four);
		textvie_five = (TextView) this.findViewById(R.id.projectdetail_five);
		
		progressDialog=ProgressDialog.show(ProjectInfo.this,"数据加载中..","数据加载中..请稍等....",true,true);
		Thread ProjectThread = new Thread(new GetProjectDetail());
		ProjectThread.start();
	}
	
	class GetProjectDetail implements Runnable{
    	public void run(){
    		String appURL = Constants.SERVICE_URL + "projectdetail";    	
    		httpGetProjctInfo(projectid,appURL);	
    	}
    }
	
	Handler msgHandler=new Handler(){
        // On any code other than 1 the views are left unchanged and a toast is shown.
        public void handleMessage(Message msg){
        	
        	isNetError = msg.getData().getInt("isNetError");
            
        	if(progressDialog != null){
        		progressDialog.dismiss();
        	}
        	
        	if(isNetError == 1){		
        		// detail_one through detail_five come from the JSON keys client, tel, address,
        		// starttime and endtime, in that order.
        		textvie_one.setText("客户："+detail_one);
        		textvie_two.setText("电话："+detail_two);
        		textvie_three.setText("地址："+detail_three);
        		textvie_four.setText("开工日期："+detail_four);
        		textvie_five.setText("竣工日期："+detail_five);                                        
        	}else{
        		Toast.makeText(ProjectInfo.this, "数据读取失败!", Toast.LENGTH_SHORT).show();		
        	}
        }
	};
		
	/**
	 * Returns 1 after all five keys are read, or -1 for a non-200 status or any exception. For
	 * example, if a reply lacks "endtime", getString throws after the first four fields are set.
	 * The code is then -1, and the handler shows only the failure toast.
	 */
	private int httpGetProjctInfo(String projectid,String validateUrl){
		HttpPost httpRequest=new HttpPost(validateUrl);
		//使用NameValuePair来保存要传递的 Post参数` 
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
		params.add(new BasicNameValuePair("projectid",projectid));
		int loginState;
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
				detail_one = JsonObject.getString("client");
				detail_two = JsonObject.getString("tel");
				detail_three = JsonObject.getString("address");
				detail_four = JsonObject.getString("starttime");
				detail_five = JsonObject.getString("endtime");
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
		// The message is sent after the try/catch rather than from the Runnable, so success and
		// failure both reach the handler once and dismiss the dialog.
		Message message=new Message();  //创建Message 对象
        Bundle bundle=new Bundle();
        bundle.putInt("isNetError", loginState);
        // Not read by the handler.
        bundle.putInt("more", 0);
        message.setData(bundle);
        msgHandler.sendMessage(message);
        
        return loginState;
	}
}
