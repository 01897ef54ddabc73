/*
 * Collects a complaint for one project, chosen from a fixed category list plus free text, and
 * posts it to the server. The project id comes from the launching intent's "projectid" extra, and
 * the spinner listener keeps ComplaintsType current. The submit button starts ComplaintSubmit on a
 * worker thread, which calls ComplaintToSubmit and reports its result code through msgHandler. The
 * handler runs on the main thread, closes the progress dialog and finishes the activity on
 * success.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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

public class ProjectComplaints extends Activity implements OnClickListener{

	private Spinner spinner;  
	private ArrayAdapter<String> spinneradapter; 
	private Button btn_submit;
	private EditText edittext_content;
	/**
	 * Complaint text taken from the EditText at submit time; the worker thread reads it when
	 * building the request.
	 */
	private String content = null;//向服务器发送的数据
	/**
	 * Label of the current spinner selection, sent as the "title" field.
	 */
	private String ComplaintsType;
	private int isNetError;
	private ProgressDialog progressDialog=null;
	private String projectid;
	/**
	 * Shown in this order in the spinner; the selected string itself, not its index, is what the
	 * server receives.
	 */
	private static final String[] complaintTypes={ "设计投诉", "材料投诉", "施工质量投诉","施工工期投诉","施工卫生投诉","服务态度投诉","其它投诉"};  //投诉分类
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectcomplaints);
		
		Intent intent = this.getIntent();  
		// getExtras() is dereferenced directly, so the launcher must supply an extras bundle; this
		// id is sent with every submission.
		projectid = intent.getExtras().getString("projectid");
		
		spinner = (Spinner) findViewById(R.id.Spinner_Complaints);  
		spinneradapter = new ArrayAdapter<String>(ProjectComplaints.this,android.R.layout.simple_spinner_item,complaintTypes);   //将可选内容与ArrayAdapter连接起来   		  
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinneradapter);      
		spinner.setOnItemSelectedListener(new SpinnerSelectedListener());      
		spinner.setVisibility(View.VISIBLE);          
		  
		btn_submit = (Button) findViewById(R.id.Complaints_Sub);
		edittext_content = (EditText) findViewById(R.id.Complaints_EditText);
		btn_submit.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Complaints_Sub:
		    //获取EditView中的输入内容  
			content = edittext_content.getText().toString();
		    // getText().toString() gives "" for an empty box, so the equals check is what stops a
		    // blank complaint; only non-empty text starts a request.
		    if(content == null || content.equals("")){
		    	Toast.makeText(this, "请填写投诉内容", Toast.LENGTH_LONG).show();
		    }else{
		    	progressDialog=ProgressDialog.show(ProjectComplaints.this,"提交中..","提交中..请稍等....",true,true);
		    	Thread loginThread = new Thread(new ComplaintSubmit());
				loginThread.start();
		    }
			break;
		}
	}
	
	/**
	 * Posts projectid, title and content as a UTF-8 form. Returns 1 for status 200 and -1 for any
	 * other status. When an exception is thrown, the catch falls through and the method returns
	 * -4.
	 */
	private int ComplaintToSubmit() {
		String validateUrl=Constants.SERVICE_URL + "complaintsub";
		HttpPost httpRequest=new HttpPost(validateUrl);
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();   
		params.add(new BasicNameValuePair("projectid",projectid));
		params.add(new BasicNameValuePair("title",ComplaintsType));
		params.add(new BasicNameValuePair("content",content));
		try{    	    
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));    	    
			//取得HttpClient对象  
			HttpClient httpclient = new DefaultHttpClient();    	    
			//请求HttpClient，取得HttpResponse  
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			//请求成功   
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){ 
				return 1;
			}else{   
				System.out.println("http请求失败");
				return -1;                  
			}    
		}catch (Exception e){
			e.printStackTrace();    
			System.out.println("http请求错误");
		}
		return -4;
	}
	
	/**
	 * Runs on the main thread; any code but 1, such as -1 or -4, leaves the activity open with the
	 * text still entered so the user can retry.
	 */
	Handler msgHandler=new Handler(){
        public void handleMessage(Message msg){
        	
        	isNetError = msg.getData().getInt("isNetError");
            
        	if(progressDialog != null){
        		progressDialog.dismiss();
        	}
        	
        	if(isNetError == 1){		
        		Toast.makeText(ProjectComplaints.this, "操作成功!", Toast.LENGTH_SHORT).show();
        		finish();                                                                                                                  
        	}else{
        		Toast.makeText(ProjectComplaints.this, "数据读取失败!", Toast.LENGTH_SHORT).show();		
        	}
        }
	};
	
	class ComplaintSubmit implements Runnable{
    	public void run(){
    		
    		int loginState = ComplaintToSubmit();
    		Message message=new Message();  //创建Message 对象
            Bundle bundle=new Bundle();
            bundle.putInt("isNetError", loginState);
            // The handler reads only "isNetError".
            bundle.putInt("more", 1);
            message.setData(bundle);
            msgHandler.sendMessage(message);
    	}
    }
	
	class SpinnerSelectedListener implements OnItemSelectedListener{  
		  
        public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {  
        	ComplaintsType = spinneradapter.getItem(position);  
        }  
  
		public void onNothingSelected(AdapterView<?> parent) {  
			
		}          
    } 
}
