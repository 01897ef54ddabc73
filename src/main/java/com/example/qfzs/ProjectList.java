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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.example.qfzs.adapter.ProjectStruct;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one project per row, fetched page by page from the server with the nickname and number of
 * the first row of the local user table. The first load builds the adapter, and each "load more"
 * click appends to the same projectList.
 */
public class ProjectList extends Activity implements AbsListView.OnScrollListener {	
	private MySqlHelper mySqlHelper;
	private SQLiteDatabase db;
	private ProgressDialog progressDialog = null;// 对话框
	private String user_nickname;
	private String user_number;
	/**
	 * Page index sent as the "page" form field. It starts at 0 and grows by one per "load more"
	 * click; a failed load gives its page back, so the next click asks for it again.
	 */
	private int datapage=0;  //默认数据页 
	private int totalnumber=0;   //总数量
	/**
	 * Set from the server's "removefooter" field on each successful page. A value of 1 hides the
	 * footer after an appended page.
	 */
	private int removefooter=0; 
	private int isNetError;
	private Button loadMoreButton;
	private View loadMoreView;
	ListView list;
	ProjectAdapter adapter;
	
	/**
	 * Each page is parsed on a worker thread and appended on the UI thread, where the adapter reads
	 * it. Rows are never removed, so every page is appended to the earlier ones.
	 */
	ArrayList<ProjectStruct> projectList = new ArrayList<ProjectStruct>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.projectlist);		
		list =(ListView)this.findViewById(R.id.list);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button)loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new loadMoreOnClickListener());
		
		list.addFooterView(loadMoreView);
		
		mySqlHelper = new MySqlHelper(ProjectList.this, "qfzs.db",null, 1);
		db = mySqlHelper.getReadableDatabase();
		// Only the first row is read. With an empty table nothing is fetched and the list stays
		// without an adapter.
		Cursor ResultSet=db.rawQuery("select * from user", null);
		if(ResultSet.moveToNext()){
			this.user_nickname=ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			this.user_number=ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
			// 联网加载项目列表
			progressDialog = ProgressDialog.show(ProjectList.this, "数据加载中..", "数据加载中..请稍等....", true, true);
			Thread ProjectThread = new Thread(new LoadProjectList());
			ProjectThread.start();
		}else{		
			Toast.makeText( ProjectList.this, "读取本地数据库失败，请退出重新登陆!",Toast.LENGTH_SHORT).show();
		}
		// The database is closed here whether or not a row was found, so later code must reopen it
		// to use it.
		ResultSet.close();
		db.close();
		list.setOnItemClickListener(new ListViewItemSelectListener());
		list.setOnScrollListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * Runs on the UI thread. "more" is 0 for the first load, which creates the adapter, and 1 for
	 * appended pages, which only notify it. A "more" message before the first successful load
	 * would find adapter still null.
	 */
	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
					isNetError = msg.getData().getInt("isNetError");
				if(progressDialog!=null){
					progressDialog.dismiss();
				}
			// Only 1 counts as success. httpGetProjctList returns -1 on any failure.
			if (isNetError == 1) {
				int moreValue =msg.getData().getInt("more");
				if(moreValue == 0){
					adapter = new ProjectAdapter(ProjectList.this,projectList);  
					list.setAdapter(adapter);
				
					// With one page of projects or fewer in total the footer is hidden after the first
					// page. This check reads totalnumber, not removefooter.
					if(totalnumber<=Constants.PAGE_NUMBER){
						loadMoreView.setVisibility(View.GONE);
					}
				}else{
					adapter.notifyDataSetChanged();
					if(removefooter==1){
						// 加载出所有信息
						loadMoreView.setVisibility(View.GONE);
					}else{
						loadMoreButton.setText("点击查看更多...");
					}
				}
			}else{
				Toast.makeText( ProjectList.this, "数据读取失败!",Toast.LENGTH_SHORT).show();
				// The page that failed is asked for again by the next "load more" click.
				datapage--;
				loadMoreButton.setText("点击查看更多...");
			}
		}
	};
	/**
	 * Runs on a worker thread. It posts nickname, number and the current datapage, then hands the
	 * parsed projects to the UI thread, which appends them to projectList. It returns 1 on HTTP 200
	 * with parsable JSON and -1 otherwise.
	 */
	private int httpGetProjctList(String username, String usernumber,String validateUrl){
		int loginState=-1;
		HttpPost httpRequest = new HttpPost(validateUrl);
		List <NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("nickname", username));
		params.add(new BasicNameValuePair("number", usernumber));
		params.add(new BasicNameValuePair("page", String.valueOf(datapage)));
		try{
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
				StringBuilder builder = new StringBuilder();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				// readLine strips line breaks, so a multi-line body is joined without them before
				// JSON parsing.
				for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
		            builder.append(s);
	            }
				JSONObject mObject=new JSONObject(builder.toString());
				// 获取json数组
				JSONArray mJSONArray = mObject.getJSONArray("projectlist");
				// Both counters arrive as strings and go through Integer.parseInt. A non-numeric
				// value throws, falls to the outer catch and returns -1.
				totalnumber=Integer.parseInt(mObject.getString("totalnumber"));
				removefooter=Integer.parseInt(mObject.getString("removefooter"));
				final ArrayList<ProjectStruct> pageList = new ArrayList<ProjectStruct>();
				for(int i=0;i<mJSONArray.length();i++){  
			            ProjectStruct Projectlistmenu = new ProjectStruct(); 
			            // A bad item is logged and skipped, and the rest of the page still loads.
			            try {  
			      
			                // 获取JSONArray中的某一个对象  
			                JSONObject jsonItem = mJSONArray.getJSONObject(i);  
			                Projectlistmenu.setPid(jsonItem.getInt("projectid"));//获取项目编号  
			                Projectlistmenu.setPname(jsonItem.getString("address"));//获取地址 
			                Projectlistmenu.setPbottom(jsonItem.getString("bottominfo"));
			                // The "img" field is a file name that gets joined to the uploads base
			                // URL.
			                Projectlistmenu.setImgurl(Constants.IMG_URL+jsonItem.getString("img"));
			                pageList.add(Projectlistmenu);
			                
			            } catch (JSONException e) {  
			                e.printStackTrace();  
			            }  
			      
			        }  
				msgHandler.post(new Runnable() {
					public void run() {
						projectList.addAll(pageList);
					}
				});
				loginState=1;
			}
			else 
			{
				loginState=-1;
				System.out.println("http请求失败");
			}
		}
		catch (Exception e){
			e.printStackTrace();
			loginState=-1;
			System.out.println("http异常抛出");
		}
		return loginState;
	}
	// 加载项目信息		
	class LoadProjectList implements Runnable{		
			public void run() {
				int loginState;
				String appURL = Constants.SERVICE_URL + "projectlist";
				loginState = httpGetProjctList(user_nickname,user_number,appURL);
				Message m = new Message();
				Bundle b = new Bundle();
				b.putInt("isNetError", loginState);
				b.putInt("more", 0);
				m.setData(b);
				msgHandler.sendMessage(m);
			}
		} 
	// 更多信息监听
	class loadMoreOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			loadMoreButton.setText("正在加载中...");
			// The page number goes up before the request is sent. A failed request rolls it back
			// in the handler, so the next click asks for the same page.
			datapage++;
			progressDialog = ProgressDialog.show(ProjectList.this, null, "数据加载中...", true, true);
			Thread Projectmore = new Thread(new LoadMoreData());
			Projectmore.start();
		}
	}
	// 加载更多数据	
	class LoadMoreData implements Runnable{		
		public void run() {
			int loginState;
			String appURL = Constants.SERVICE_URL + "projectlist";
			loginState = httpGetProjctList(user_nickname,user_number,appURL);
			Message m = new Message();
			Bundle b = new Bundle();
			b.putInt("isNetError", loginState);
			b.putInt("more", 1);
			m.setData(b);
			msgHandler.sendMessage(m);
		}
	} 
	class ListViewItemSelectListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// The row object comes from the adapter. Its id and address are passed on to
			// ProjectInfo as strings.
			ProjectStruct Projectinfo=(ProjectStruct)parent.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("projectid", String.valueOf(Projectinfo.getPid()));
			bundle.putString("address", Projectinfo.getPname());
			intent.putExtras(bundle);
			intent.setClass(ProjectList.this,ProjectInfo.class);
			ProjectList.this.startActivity(intent);
		}
	}
}
