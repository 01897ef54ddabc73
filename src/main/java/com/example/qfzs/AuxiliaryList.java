/*
 * Shows a grid of images for one project and material type, and opens a full-size viewer when an
 * image is tapped. onCreate reads the nickname and number from the first row of the local user
 * table and takes materialtype, activitytype and address from the launching intent. When
 * activitytype is "2", the images for that address are fetched at once; otherwise the user picks a
 * project in FindMyProject, and the result starts the same fetch. Each fetch runs on a worker
 * thread (LoadImglist, then httpGetAuxilarymtList). That thread fills the shared fields imglist
 * and httpimgcount and posts LOAD_IMAGE to the handler, which builds the grid on the UI thread
 * through DisplayImage.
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
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuxiliaryList extends Activity{
	/**
	 * Number of valid leading entries in imglist. The worker thread writes it, DisplayImage reads
	 * it, and it is reset to 0 after the grid is built or when a request fails.
	 */
	private int httpimgcount;
	private LinearLayout My_findproject_list;
	private Spinner spinner;
	private ArrayAdapter<String> spinneradapter;
	private ProgressDialog progressDialog=null;
	/**
	 * Project choices: a placeholder when no address was passed in, plus the addresses that
	 * httpGetMyProjct appends.
	 */
	private List<String> list = new ArrayList<String>(); 
	private ImageAndTextListAdapter adapter;
	private GridView gridview;
	private static final int LOAD_PROJECT = 1;
	private static final int LOAD_IMAGE = 2;
	private static final int AUXILIST_FIND_MY_PROJECT = 301;
	private String user_nickname,user_number;
	private String materialtype,activtype;
	private String address = null;
	private TextView selected_address;
	/**
	 * Only the first httpimgcount slots belong to the latest fetch. A reply with more than 512
	 * items throws while storing, which httpGetAuxilarymtList turns into -1.
	 */
	private String[] imglist=new String[512];
	private SQLiteDatabase db;
	private MySqlHelper mySqlHelper;

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auxiliarylist);

        selected_address = (TextView)findViewById(R.id.My_selectedproject_list);
      //获取本地数据库中的用户信息
		mySqlHelper = new MySqlHelper(this, "qfzs.db", null, 1);
		db = mySqlHelper.getReadableDatabase();
		// Only the first row is used. If the table is empty, user_nickname and user_number stay
		// null.
		Cursor ResultSet = db.rawQuery("select * from user", null);
		if(ResultSet.moveToNext()){
			user_nickname = ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number = ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
		}else{
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		ResultSet.close();
		db.close();
		
        Intent intent_type = getIntent();
		Bundle bundle_type = intent_type.getExtras();
		// The intent must carry activitytype, because it is compared with "2" below.
		materialtype = bundle_type.getString("materialtype");
		activtype = bundle_type.getString("activitytype");
		address = bundle_type.getString("address");
		
		if (activtype.equals("2")) {
			
			selected_address.setText(address);
			change_imglist(address);
		} else {
			list.add("请选择项目");
		}

		MyOnclickListener mOnclickListener = new MyOnclickListener();

		My_findproject_list = (LinearLayout) findViewById(R.id.My_findproject_list);
		// Tapping the project row opens FindMyProject for a result, and onActivityResult handles
		// the reply.
		My_findproject_list.setOnClickListener(mOnclickListener);
	}
	
	/**
	 * The handler is created on the UI thread, so it updates views even when a worker thread posts
	 * the message. Any message closes the progress dialog. Only LOAD_IMAGE also fills the grid,
	 * unless arg1 tells of a failed request.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
			
			case LOAD_IMAGE:
				if (msg.arg1 == -1) {
					Toast.makeText(AuxiliaryList.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
					break;
				}
				DisplayImage();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void DisplayImage() {
		// A count of zero covers a non-200 answer as well as an empty list. Both show the same
		// toast.
		if (httpimgcount != 0){
		gridview = (GridView) findViewById(R.id.auxiliary_gridViewImg);
		String[] urls = new String[httpimgcount];
		for (int i = 0; i < httpimgcount; i++) {
			// Each stored name is relative. For example, the names "a.jpg" and "b.jpg" give
			// Constants.IMG_URL + "a.jpg" and Constants.IMG_URL + "b.jpg".
			urls[i] = Constants.IMG_URL
					+ imglist[i];// 辅材单

		}
		List<ImageAndText> listImageAndText = new ArrayList<ImageAndText>();
		for (int i = 0; i < urls.length; i++) {
			ImageAndText iat = new ImageAndText(urls[i], "材料单");
			listImageAndText.add(iat);
		}
		adapter = new ImageAndTextListAdapter(this, listImageAndText, gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The tapped position indexes imglist directly, and the viewer gets the relative
				// name, not the full URL. A newer fetch overwrites these slots.
				bundle.putString("imgurl", imglist[position]);
				intent.putExtras(bundle);
				intent.setClass(AuxiliaryList.this, ImageViewActivity.class);
				startActivity(intent);

			}

		});
		// After the reset, a later LOAD_IMAGE with no new results shows the "no images" toast
		// instead of rebuilding the grid.
		httpimgcount = 0;
		}else{
			Toast.makeText(this, "暂无图片", Toast.LENGTH_SHORT).show();
		}

	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grid, menu);
		return true;
	}
	
	public void change_imglist(String address){
		// The dialog is cancelable, and the handler dismisses it whatever message arrives.
		progressDialog = ProgressDialog.show(this, "读取项目..", "读取项目中..请稍等....",
				true, true);// 连接时提示框
		Thread loginThread = new Thread(new LoadImglist());
		loginThread.start();
	}
	
	/**
	 * Posts materialtype and the address as form fields. It returns 1 when images were found, 0
	 * for a non-200 status or an empty imglist, and -1 when any exception is thrown (network,
	 * JSON, or more than 512 items).
	 */
	private int httpGetAuxilarymtList(String address,String validateUrl) {
		HttpPost httpDataRequest = new HttpPost(validateUrl);
		int loginState = 0;
		List<NameValuePair> paramdatas = new ArrayList<NameValuePair>();
		paramdatas.add(new BasicNameValuePair("type", materialtype));
		paramdatas.add(new BasicNameValuePair("address", address));
		try {
			HttpEntity requestEntity = new UrlEncodedFormEntity(paramdatas,
					"UTF-8");
			httpDataRequest.setEntity(requestEntity);
			HttpClient httpClient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpDataResponse = httpClient.execute(httpDataRequest);
			// 判断是否请求成功
			if (httpDataResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获得返回结果
				StringBuilder builder = new StringBuilder();

				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpDataResponse.getEntity()
								.getContent()));
				String strDataRetAcc = "";
				// Lines are joined without separators, which is enough for parsing the body as
				// JSON.
				for (strDataRetAcc = buffer.readLine(); strDataRetAcc != null; strDataRetAcc = buffer
						.readLine()) {
					builder.append(strDataRetAcc);
				}
				String str = builder.toString();

				JSONObject mjsonobject = new JSONObject(str);
				JSONArray mJSONArray = mjsonobject
						.getJSONArray("imglist");
				// The count is set before the array is filled, so a failure part-way through is
				// undone by the reset to 0 in the catch.
				httpimgcount = mJSONArray.length();
				for (int i = 0; i < mJSONArray.length(); i++) {
					JSONObject jsonItem = mJSONArray.getJSONObject(i);
					imglist[i] = jsonItem.getString("img");
				}
				loginState = 1;

				// An empty list turns 1 into 0. The handler still calls DisplayImage, which then
				// shows the "no images" toast.
				if (httpimgcount == 0) {
					loginState = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loginState = -1;
			httpimgcount = 0;
		}
		return loginState;
	}
	
	/**
	 * Returns 1 on a 200 status and -1 otherwise. A malformed item is skipped on its own, so 1 can
	 * come back even when no address was added to list.
	 */
	private int httpGetMyProjct(String userName, String userNumber,String validateUrl) {
		int loginState = -1;
		HttpPost httpRequest = new HttpPost(validateUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nickname", userName));
		params.add(new BasicNameValuePair("number", userNumber));
		try {
			HttpEntity requestEntity = new UrlEncodedFormEntity(params, "UTF-8");
			httpRequest.setEntity(requestEntity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 获得返回结果
				StringBuilder builder = new StringBuilder();
				BufferedReader buffer = new BufferedReader(
						new InputStreamReader(httpResponse.getEntity().getContent()));
				String strDataRetAcc = "";
				for (strDataRetAcc = buffer.readLine(); strDataRetAcc != null; strDataRetAcc = buffer.readLine()) {
					builder.append(strDataRetAcc);
				}
				String str = builder.toString();

				JSONObject mjsonobject = new JSONObject(str);
				JSONArray mJSONArray = mjsonobject.getJSONArray("projectlist");

				for (int i = 0; i < mJSONArray.length(); i++) {
					JSONObject jsonItem;
					try {
						jsonItem = mJSONArray.getJSONObject(i);
						String address = jsonItem.getString("address");
						list.add(address);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				loginState = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loginState = -1;
		}
		return loginState;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AUXILIST_FIND_MY_PROJECT:
			// data is null when FindMyProject finishes without a result, and the current address
			// and grid are then left unchanged.
			if (data != null) {
				Bundle bundle = data.getExtras();
				bundle.getString("projectid");
				address = bundle.getString("address");
				selected_address.setText(address);
				change_imglist(address);
			}

			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	
	
	class LoadImglist implements Runnable {
		public void run() {
			
			String appURL = Constants.SERVICE_URL + "auxilarymtlist";
			// The address field is set before the thread starts and is read here off the UI
			// thread.
			int loginState = httpGetAuxilarymtList(address,appURL);
			Message msg = Message.obtain();

			msg.what = LOAD_IMAGE;
			// The handler treats only -1 as an error. Both 0 and 1 go on to DisplayImage.
			msg.arg1 = loginState;
			handler.sendMessage(msg);
		}
	}
	
	class LoadProject implements Runnable {
		public void run() {
			
			String appURL = Constants.SERVICE_URL + "projectselect";
			// The handler has no case for LOAD_PROJECT, so its message only closes the progress
			// dialog.
			int loginState = httpGetMyProjct(user_nickname, user_number, appURL);
			Message msg = Message.obtain();

			msg.what = LOAD_PROJECT;
			msg.arg1 = loginState;
			handler.sendMessage(msg);
		}
	}
	
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The selected spinner entry becomes the current address and, unless it is the
			// placeholder, starts a new image fetch.
			address=spinneradapter.getItem(position); 
			if (address != null && address != "请选择项目"){
				change_imglist(address);
			}else{
				Toast.makeText(AuxiliaryList.this, "请选择项目", Toast.LENGTH_SHORT).show();
			}
			
		} 
		public void onNothingSelected(AdapterView<?> parent) {
		      
		}
	}
	
	private class MyOnclickListener implements View.OnClickListener {

		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			case R.id.My_findproject_list:
				Intent intent = new Intent(AuxiliaryList.this, FindMyProject.class);
				startActivityForResult(intent, AUXILIST_FIND_MY_PROJECT);
				break;
			}

		}

	}
	
	
	
}
