/*
 * Shows the photos of one project in a grid. A worker thread posts projectid to photoyeslist,
 * reads the JSON "imglist" array and keeps each "img" path in imglist, with the count in
 * httpimgcount. It reports 1, 0 for an empty list or -1 for an exception through a LOAD_IMAGE
 * message. The handler then dismisses the dialog and, unless the result is -1, builds the grid by
 * prefixing each path with Constants.IMG_URL. Tapping a cell opens ImageViewActivity with that
 * cell's path without the prefix. imglist and httpimgcount are written on the worker thread and
 * read on the UI thread.
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.example.qfzs.gridimg.ImageAndText;
import com.example.qfzs.gridimg.ImageAndTextListAdapter;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSplist extends Activity{
	private ProgressDialog progressDialog = null;// 对话框
	private static final int LOAD_IMAGE = 2;// 获得列表状态
	
	/**
	 * Fixed at 512 slots. A longer list throws inside the fill loop, and the catch turns that into
	 * -1.
	 */
	private String[] imglist=new String[512];   //存放进来图片路径
	private int httpimgcount;
	private int isNetError;
	private String projectid;
	private GridView gridview;
	private ImageAndTextListAdapter adapter; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clientptsplist);
		Intent intent = this.getIntent();
		projectid = intent.getExtras().getString("projectid");
		progressDialog = ProgressDialog.show(ProjectSplist.this, "读取项目..", "读取项目中..请稍等....", true, true);
		Thread loginThread = new Thread(new LoadImglist());
		loginThread.start();
		
	}
	// 网络获取图片列表
	class LoadImglist implements Runnable {
		public void run() {
			int loginState;
			String appURL = Constants.SERVICE_URL + "photoyeslist";
			loginState = httpGetAuxilarymtList(projectid, appURL);
			Message m = Message.obtain();
			m.what = LOAD_IMAGE;
			m.arg1 = loginState;
			handler.sendMessage(m);
			
		}
	} 
	 // 使用Handler做界面更新
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case LOAD_IMAGE:
				if (msg.arg1 == -1) {
					Toast.makeText(ProjectSplist.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
					break;
				}
				// 执行接下来的语句
				DisplayImage();
				break;
			}
			super.handleMessage(msg);
		}
	};	

	private int httpGetAuxilarymtList(String projectid, String validateUrl) {
		// A non-200 status leaves this at 0, so the handler treats it like an empty list, not a
		// failure, and shows "暂无图片" instead of the error toast.
		int loginState = 0;
		HttpPost httpDataRequest = new HttpPost(validateUrl);
		List <NameValuePair> paramdatas = new ArrayList<NameValuePair>();
		paramdatas.add(new BasicNameValuePair("projectid", projectid));
		try{
			httpDataRequest.setEntity(new UrlEncodedFormEntity(paramdatas,"UTF-8"));
			HttpResponse httpDataResponse = new DefaultHttpClient().execute(httpDataRequest);
			if (httpDataResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				StringBuilder builder2 = new StringBuilder();
				BufferedReader buffer2 = new BufferedReader(new InputStreamReader(httpDataResponse.getEntity().getContent()));
				for (String s = buffer2.readLine(); s != null; s = buffer2.readLine()){
					builder2.append(s);
				}			
				JSONObject mjsonobject=new JSONObject(builder2.toString());
				JSONArray mJSONArray2=mjsonobject.getJSONArray("imglist");
				// Set before the loop fills imglist. If parsing fails partway, the catch resets it
				// to 0 and the handler tells of the failure.
				httpimgcount=mJSONArray2.length();
				for(int i=0;i<mJSONArray2.length();i++){
					JSONObject jsonItem2 = mJSONArray2.getJSONObject(i);
					imglist[i]=jsonItem2.getString("img");
				}
				loginState=1;
				if(httpimgcount==0){
					loginState=0;  //没有返回图片信息
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			loginState=-1;
			httpimgcount=0;
		}
		return loginState;
	}
	private void DisplayImage(){
		// Every result but an exception reaches here, and a count of 0 only shows the "暂无图片"
		// toast.
		if(httpimgcount!=0){
			gridview=(GridView)findViewById(R.id.clientptsplist_gridViewImg);
			// Only the first httpimgcount slots are used. Any later slots in imglist still hold
			// paths from an earlier load.
			final String[] urls=new String[httpimgcount];
			for(int i=0;i<httpimgcount;i++){
				urls[i]=Constants.IMG_URL+imglist[i];
			}
			System.out.println(urls[0]);
			List<ImageAndText> listImageAndText = new ArrayList<ImageAndText>(); 
			for(int i=0;i<urls.length;i++){
			    ImageAndText iat = new ImageAndText(urls[i],"工序照片");
			    listImageAndText.add(iat);
			} 
			adapter=new ImageAndTextListAdapter(ProjectSplist.this, listImageAndText, gridview);
			//设置Adapter
			gridview.setAdapter(adapter);
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listview, View view, int indexint, long indexlong) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Grid positions match imglist indexes because listImageAndText is built in
					// the same order. The bare path is passed, not the IMG_URL-prefixed url.
					bundle.putString("imgurl",imglist[indexint]);
					intent.putExtras(bundle);
					intent.setClass(ProjectSplist.this,ImageViewActivity.class);
					ProjectSplist.this.startActivity(intent);
					
				}
			});
			// Resetting the count does not affect taps, since the listener reads imglist and not
			// httpimgcount.
			httpimgcount=0;
		}else{
			Toast.makeText( ProjectSplist.this, "暂无图片",Toast.LENGTH_SHORT).show();
		}	
	}

}
