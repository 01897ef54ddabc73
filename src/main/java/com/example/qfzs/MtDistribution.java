/*
 * Shows a grid of images for one project address, fetched from the server's distributionlist
 * endpoint. The address comes either from the launching intent, where fromtype "2" starts loading
 * at once, or from FindMyProject, which opens when the project row is tapped and answers through
 * onActivityResult. change_imglist shows a progress dialog and runs LoadImglist on a worker
 * thread. That thread fills the shared imglist, titlelist and httpimgcount fields, then posts
 * LOAD_IMAGE to handler. On the UI thread the handler closes the dialog and DisplayImage builds
 * the grid from those fields; tapping a cell opens ImageViewActivity with that image's unprefixed
 * img value.
 */
package com.example.qfzs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.example.qfzs.gridimg.ImageAndText;
import com.example.qfzs.gridimg.ImageAndTextListAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtDistribution extends Activity{

	private ProgressDialog progressDialog = null;
	/**
	 * Project address sent to the server. LoadImglist reads this field, not change_imglist's
	 * argument, so the field must be assigned before change_imglist runs.
	 */
	private String address = null;  //所选地址
	/**
	 * Number of valid entries in imglist and titlelist. The worker thread writes it and
	 * DisplayImage reads it; it is reset to 0 after the grid is built and when a request throws.
	 */
	private int httpimgcount;
	/**
	 * Sent as the type parameter of the distributionlist request; read from the launching intent.
	 */
	private String actiontype;  //页面要返回数据的类别?
	private String fromtype;  //  为2时直接读取传入地址的图片
	private String user_nickname,user_number;   //从本地数据库中读取昵称和用户名
	private SQLiteDatabase db;
	private MySqlHelper mySqlHelper;
	/**
	 * What code sent by LoadProject; handler's switch has no case for it, so such a message only
	 * closes the progress dialog.
	 */
	private static final int LOAD_PROJECT = 1; 	//表示Handler中读取项目方法
	private static final int LOAD_IMAGE = 2;
	private ImageAndTextListAdapter adapter;
	private Spinner spinner;
	private ArrayAdapter<String> spinneradapter;
	/**
	 * Project addresses for the spinner. It holds the placeholder entry at index 0 unless fromtype
	 * is "2", and httpGetMyProjct appends the server's addresses after it.
	 */
	private List<String> list = new ArrayList<String>();    //用于装载项目信息的列表

	/**
	 * Image paths from the last response, with a fixed capacity of 512; indices 0 to
	 * httpimgcount-1 are valid, and titlelist runs in parallel with it.
	 */
	private String []imglist = new String [512];
	private String [] titlelist = new String[512];
    private GridView gridview;
	private LinearLayout My_findproject_list;
	/**
	 * Request code that ties the FindMyProject launch to its result in onActivityResult.
	 */
	private static final int MTLIST_FIND_MY_PROJECT = 110;
	private TextView selected_address;
	
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch(msg.what){
			case LOAD_IMAGE:
				// arg1 is the state from httpGetAuxilarymtList, and -1 means an exception. A 0
				// (empty list or non-200 status) and a 1 both go on to DisplayImage, which reports
				// an empty result itself.
				if (msg.arg1 == -1) {
					Toast.makeText(MtDistribution.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
					break;
				}
				DisplayImage();
				break;	
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auxiliarylist);
		selected_address = (TextView)findViewById(R.id.My_selectedproject_list);
		mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);  // 初始化本地数据库
	    db = mySqlHelper.getReadableDatabase();
	    // Only the first row of the user table is used; its nickname and number identify the user
	    // to the projectselect request.
	    Cursor ResultSet = db.rawQuery("select * from user",null);
	    if(ResultSet.moveToNext()){
	    	user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
	    }else{
	    	// With no user row both fields stay null and the activity keeps running.
	    	Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
	    }
		ResultSet.close();
		db.close();   //关闭本地数据库
		Intent intent_type = getIntent();
		// The launching intent must carry extras with fromtype, since equals is called on it
		// below; actiontype and address come from the same bundle.
		Bundle bundle_type = intent_type.getExtras();
		actiontype = bundle_type.getString("actiontype");
		fromtype= bundle_type.getString("fromtype");
		address = bundle_type.getString("address");   //获取要返回资料的地址（单个页面）
		// fromtype "2" means the caller already chose the address, so images load immediately;
		// otherwise the user must pick a project first.
		if(fromtype.equals("2")){
			selected_address.setText(address);
			change_imglist(address);
		}
		else{
			list.add("请选择项目");
		}
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		My_findproject_list = (LinearLayout)findViewById(R.id.My_findproject_list);
		My_findproject_list.setOnClickListener(mOnclickListener);
	}
	
	/**
	 * Runs on the UI thread after the worker finishes. It turns the first httpimgcount paths into
	 * full URLs by prefixing Constants.IMG_URL and uses "图片" when a title is empty. Example: img
	 * "a.jpg" with title "" gives the cell (IMG_URL + "a.jpg", "图片").
	 */
	private void DisplayImage(){
		if (httpimgcount == 0) {
			Toast.makeText(this, "暂无图片" , Toast.LENGTH_SHORT).show();
		}
		else{	
			gridview = (GridView)findViewById(R.id.auxiliary_gridViewImg);
			String []urls= new String [httpimgcount];
			String [] titles = new String[httpimgcount];
			for (int i =0;i<httpimgcount;i++){
				urls[i] = Constants.IMG_URL+imglist[i]; 
				System.out.println(titlelist[i]);
				if((!titlelist[i].equals(""))&&(titlelist[i] != null)){
					titles[i] = titlelist[i]; 
				}
				else{
					titles[i] = "图片";
				}
			}
				List<ImageAndText> listImageAndText = new ArrayList<ImageAndText>();  
				for (int i = 0; i < urls.length; i++) {  
				ImageAndText iat = new ImageAndText(urls[i], titles[i]);  
				listImageAndText.add(iat);
				}  
				adapter = new ImageAndTextListAdapter(this, listImageAndText, gridview);  
				gridview.setAdapter(adapter); 
				gridview.setOnItemClickListener(new OnItemClickListener() {  
				@Override  
				public void onItemClick(AdapterView<?> listview, View view, int indexint, long indexlong) { 
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The grid position indexes imglist directly, because the cells were built in
					// imglist order; the path is passed without the IMG_URL prefix.
					bundle.putString("imgurl",imglist[indexint]);
					intent.putExtras(bundle);
					intent.setClass(MtDistribution.this, ImageViewActivity.class);
					startActivity(intent);
					}  
				}); 
				// Clearing the count makes a later DisplayImage report no images unless the worker
				// has stored a new count.
				httpimgcount = 0;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grid, menu);
		return true;
	}
	
	
	/**
	 * The dialog is cancelable (last argument true), so the user can close it while the request
	 * runs.
	 */
	public void change_imglist(String address){
		progressDialog = ProgressDialog.show(MtDistribution.this, "读取项目..", "读取项目中..请稍等....", true, true); 
		Thread loginThread = new Thread(new LoadImglist());
		loginThread.start();
	}
	
	class LoadImglist implements Runnable {

		@Override
		public void run() {
			// 联网获取数据
			String appURL = Constants.SERVICE_URL + "distributionlist";
			// Runs on the worker thread, because Android does not allow network calls on the UI
			// thread.
			int loginState = httpGetAuxilarymtList(address,appURL);
			// 发送消息给handler
			Message msg = Message.obtain();
			msg.what = LOAD_IMAGE;
			msg.arg1 = loginState;
			// The handler delivers this to the UI thread, where the dialog is closed and the grid
			// drawn.
			handler.sendMessage(msg);
		}

	}
	
/**
 * POSTs type and address, form-encoded as UTF-8, and expects JSON with an imglist array of objects
 * holding img and title. Returns 1 when the array has items, 0 when it is empty or the status is
 * not 200, and -1 on any exception, including malformed JSON or a missing key.
 */
private int httpGetAuxilarymtList(String address,String validateUrl){
		
		int loginState=0;
		HttpPost httpDataRequest = new HttpPost(validateUrl);
	    List<NameValuePair> paramdatas = new ArrayList<NameValuePair>();
	    paramdatas.add(new BasicNameValuePair("type", actiontype));
		paramdatas.add(new BasicNameValuePair("address", address));
		try
	    {
	    	HttpEntity entity = new UrlEncodedFormEntity(paramdatas, HTTP.UTF_8);
	    	httpDataRequest.setEntity(entity);
	    	HttpClient httpclient = new DefaultHttpClient();
	    	HttpResponse httpDataResponse = httpclient.execute(httpDataRequest);
	        if(httpDataResponse.getStatusLine().getStatusCode() == 200)  
	        {  
	        	StringBuilder builder = new StringBuilder();
	        	BufferedReader buffer = new BufferedReader(
	                    new InputStreamReader(httpDataResponse.getEntity().getContent()));
	        	for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
	                builder.append(s);
	            }
				JSONObject mObject = new JSONObject(builder.toString());
				JSONArray json = mObject.getJSONArray("imglist");
				// The count is set before the entries are filled; if a later item throws, the
				// catch resets it to 0.
				httpimgcount = json.length();
				for (int i = 0; i < json.length(); i++) {
					JSONObject item = json.getJSONObject(i);
					imglist[i] = item.getString("img");
					titlelist[i] = item.getString("title");
				}
				loginState = 1;
				if(httpimgcount == 0){
					loginState = 0;
				}
	        }  
	      }catch (Exception e) {  
	        e.printStackTrace();  
	        loginState = -1;
	        // Resetting the count keeps DisplayImage from reading the entries of a half-parsed
	        // response.
	        httpimgcount = 0;
	      }    
	      return loginState;
	}

	
	
	
	// 读取已选择项目
		class LoadProject implements Runnable {

			@Override
			public void run() {
				// 联网获取数据
				String appURL = Constants.SERVICE_URL + "projectselect";
				// Sends the nickname and number read from the local database in onCreate; they are
				// null if that table had no row.
				int loginState = httpGetMyProjct(user_nickname, user_number,
						appURL);
				// 发送消息给handler
				Message msg = Message.obtain();
				msg.what = LOAD_PROJECT;
				msg.arg1 = loginState;
				handler.sendMessage(msg);
			}

		}
		/**
		 * Appends the address of each projectlist item to list, skipping any item that fails to
		 * parse while the rest are still added. Returns 1 on status 200 even if nothing was added,
		 * and -1 on any other status or on any exception.
		 */
		private int httpGetMyProjct(String user_nickname, String user_number,
				String validateUrl) {
			HttpPost httpRequest = new HttpPost(validateUrl);
			// 设置请求参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("nickname", user_nickname));
			params.add(new BasicNameValuePair("number", user_number));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params,
						HTTP.UTF_8));
				// 发送请求并等待响应
				HttpResponse httpResponse = new DefaultHttpClient()
						.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					StringBuilder builder = new StringBuilder();
					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(httpResponse.getEntity()
									.getContent()));
					for (String s = buffer.readLine(); s != null; s = buffer
							.readLine()) {
						builder.append(s);
					}
					JSONObject mJSONObject = new JSONObject(builder.toString());
					JSONArray mJSONArray = mJSONObject
							.getJSONArray("projectlist");
					for (int i = 0; i < mJSONArray.length(); i++) {
						try {
							JSONObject item = mJSONArray.getJSONObject(i);
							list.add(item.getString("address"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return 1;
				} else {
					return -1;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data){
			switch(requestCode){
			case MTLIST_FIND_MY_PROJECT:
				// data is null when FindMyProject finishes without setting a result, for example
				// on back; the current address and grid then stay as they are.
				if(data != null){
					Bundle bundle2 =data.getExtras();
					bundle2.getString("projectid");
					// The returned address replaces the field before change_imglist, since the
					// worker reads the field.
					address  = bundle2.getString("address");
					selected_address.setText(address);
					change_imglist(address);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
			}	
		}
		private class  MyOnclickListener implements View.OnClickListener{
			public void onClick(View v){
				int mID = v.getId();
				switch (mID){
				case R.id.My_findproject_list:
					// The chosen project comes back in onActivityResult under
					// MTLIST_FIND_MY_PROJECT.
					Intent intent2 = new Intent(MtDistribution.this,FindMyProject.class);
					startActivityForResult(intent2,MTLIST_FIND_MY_PROJECT);
					break;
				}
			}
		}
		// 本人定义的spinner选项选择的响应类
		class SpinnerSelectedListener implements OnItemSelectedListener {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Stores the chosen entry in the address field before change_imglist, because the
				// worker reads that field.
				address = spinneradapter.getItem(arg2);
				if (address != null && address != "请选择项目") {
					change_imglist(address);
				} else {
					Toast.makeText(MtDistribution.this, "请选择项目",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		}


}
