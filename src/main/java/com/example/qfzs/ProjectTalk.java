/*
 * Shows a paged, searchable list of projects fetched from a server and opens a detail screen for
 * the tapped one. onCreate reads the user's nickname, number and position from the first row of
 * the local user table and starts a worker thread. Each worker calls httpGetProjctList, which
 * posts those values plus the keyword and page number and parses the JSON reply. The worker then
 * sends msgHandler a result code and a mode: 0 for the first load, 2 for both the search and the
 * load-more button. The handler updates the adapter, the footer button and the page counter on the
 * UI thread.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.qfzs.adapter.ProjectStruct;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectTalk extends Activity implements AbsListView.OnScrollListener{
	private ProgressDialog progressDialog = null;
	private EditText My_project_search_text;
	private ImageView My_project_search_btn;
	private View loadMoreView;
	private Button loadMoreButton;
	/**
	 * Page index sent as the page parameter: raised by one before each load-more request, reset to
	 * 0 by a new search, and lowered again by the handler when a request fails, so a failed page
	 * is asked for again.
	 */
	private int datapage=0;
	/**
	 * Total count reported by the server; on the first load, a value at or below
	 * Constants.PAGE_NUMBER hides the footer because everything fits on one page.
	 */
	private int totalnumber=0;
	/**
	 * Set from the server's removefooter field; 1 hides the load-more footer after a successful
	 * follow-up load.
	 */
	private int removefooter = 0;
	private ProjectAdapter adapter;
	private ListView list;
	/**
	 * Result code of the last request: 1 parsed, 2 an exception (network or JSON), -1 a non-200
	 * status.
	 */
	private int isNetError;
	private String searchValue;
	private String user_nickname;
	private String user_number;
	private String user_position;
	private SQLiteDatabase db=null;
	private MySqlHelper mySqlHelper=null;
	/**
	 * Backing list handed to every ProjectAdapter; a search clears it and each successful page is
	 * appended to it.
	 */
	private ArrayList<ProjectStruct> projectList = new ArrayList<ProjectStruct>();
	Handler msgHandler = new Handler() {
	@Override
    public void handleMessage(Message msg) {
		// The Bundle carries the result code and the mode; a missing key reads as 0.
		isNetError = msg.getData().getInt("isNetError");
		int moreValue=msg.getData().getInt("more");
		// Dismissed first, whichever action showed the dialog and started the request.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		//首次加载失败时还没有适配器，之后的加载更多或检索在这里建立
		if(adapter==null&&moreValue!=0){
			adapter = new ProjectAdapter(ProjectTalk.this,projectList);
			list.setAdapter(adapter);
		}
		// The page items are already appended at this point: the worker's posted runnable is
		// queued before this message, and the handler runs them in order, so the adapter sees the
		// new rows.
		if(isNetError==1){
			if(moreValue==0){
			    // 生成适配器的Item和动态数组对应的元素   
			    adapter = new ProjectAdapter(ProjectTalk.this,projectList);	    	    
			    // 设置ListView对象
			    list.setAdapter(adapter);
				// For example, if PAGE_NUMBER is 10, a total of 8 fits one page and the footer is
				// hidden; a total of 25 keeps it.
				if(totalnumber<=Constants.PAGE_NUMBER){
					loadMoreView.setVisibility(View.GONE);
				}
			}
			else if(moreValue==1){
				adapter.notifyDataSetChanged();
				if(removefooter==1){
					loadMoreView.setVisibility(View.GONE);
				}
				else{
					loadMoreButton.setText("点击查看更多...");
				}
		    }else{
				adapter.notifyDataSetChanged();
				if(removefooter==1){
					loadMoreView.setVisibility(View.GONE);
				}
				else{
					loadMoreButton.setText("点击查看更多...");
				}
		    }
		}else if(isNetError==2){
			// Result 2 on the first load (mode 0) leaves no adapter in place, so only a message is
			// shown.
			if(moreValue!=2){
			    Toast.makeText(ProjectTalk.this, "查不到数据!", Toast.LENGTH_SHORT).show();
			}
			// A search has already cleared the list, so the refresh shows it empty and the footer
			// is hidden.
			if(moreValue==2){
				adapter.notifyDataSetChanged();
			    loadMoreView.setVisibility(View.GONE);
			    Toast.makeText(ProjectTalk.this, "查不到数据!", Toast.LENGTH_SHORT).show();
			}
		}else{
		    Toast.makeText(ProjectTalk.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
			}
		//没读到的一页，下次加载更多时重新读取
		if(isNetError!=1){
			datapage-=1;
			loadMoreButton.setText("点击查看更多...");
		}
        }//结束handleMessage
	};//结束Handler

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectlist);
		
    	list = (ListView)findViewById(R.id.list);
		//加载更多按钮
		loadMoreView=getLayoutInflater().inflate(R.layout.load_more, null);
    	loadMoreButton=(Button)loadMoreView.findViewById(R.id.loadMoreButton); 
    	loadMoreButton.setOnClickListener(new loadMoreOnClickListener());
    	list.addFooterView(loadMoreView); 
    	
    	My_project_search_text=(EditText)findViewById(R.id.My_project_search_text);
    	// Text present at start-up becomes the keyword for the first load; the search button
    	// rereads it later.
    	searchValue=My_project_search_text.getText().toString();
    	mySqlHelper=new MySqlHelper(this,"qfzs.db",null,1);
		db=mySqlHelper.getReadableDatabase();
		// Only the first user row is read; the strings are copied into fields, so the database can
		// be closed right after and before the worker uses them.
		Cursor ResultSet=db.rawQuery("select * from user", null);		
		if(ResultSet.moveToNext()){
			user_nickname=ResultSet.getString(ResultSet.getColumnIndex("nickname")).toString();
			user_number=ResultSet.getString(ResultSet.getColumnIndex("number")).toString();
			user_position=ResultSet.getString(ResultSet.getColumnIndex("position")).toString();
			progressDialog = ProgressDialog.show(ProjectTalk.this, "数据加载中..","数据加载中..请稍等....", true, true);
			Thread ProjectThread = new Thread(new LoadProjectList());
			ProjectThread.start();
		}else{
			Toast.makeText(this, "读取本地数据库失败，请退出重新登陆!", Toast.LENGTH_SHORT).show();
		}
		ResultSet.close();
		db.close();	

		list.setOnItemClickListener(new ListViewItemSelectListener());
	    list.setOnScrollListener(this);
	    My_project_search_btn=(ImageView)findViewById(R.id.My_project_search_btn);
	    MyOnclickListener mOnclickListener= new MyOnclickListener(); 
	    My_project_search_btn.setOnClickListener(mOnclickListener);  
	}
	/**
	 * Runs on a worker thread. Posts the user fields, the keyword and the current datapage as a
	 * UTF-8 form. Returns 1 for a 200 reply that parsed, -1 for another status, and 2 for any
	 * exception, including a missing projectlist, totalnumber or removefooter key.
	 */
	private int httpGetProjctList(String userName, String userNumber,String userPosition,String searchValue,String validateUrl)
	{
		int loginState=1;
		HttpPost httpRequest = new HttpPost(validateUrl);
		
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		
		params.add(new BasicNameValuePair("nickname", userName));
		params.add(new BasicNameValuePair("number", userNumber));
		params.add(new BasicNameValuePair("position", userPosition));
		params.add(new BasicNameValuePair("searchValue", searchValue));
		params.add(new BasicNameValuePair("page", String.valueOf(datapage)));
		try
		{
			httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if(httpResponse.getStatusLine().getStatusCode() == 200)
			{	
				StringBuilder builder = new StringBuilder();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
				for (String s = buffer.readLine(); s != null; s = buffer.readLine())
				{
					builder.append(s);
				}
				JSONObject mObject = new JSONObject(builder.toString());
				JSONArray  mJSONArray =mObject.getJSONArray("projectlist");
				// These two fields are written here on the worker and read by handleMessage after
				// the message arrives.
				totalnumber=Integer.parseInt(mObject.getString("totalnumber"));
				removefooter=Integer.parseInt(mObject.getString("removefooter"));
				//本页数据交给UI线程加入列表，列表只在UI线程改变
				final ArrayList<ProjectStruct> pageList = new ArrayList<ProjectStruct>();
				for(int i=0;i<mJSONArray.length();i++){
					ProjectStruct Projectlistmenu= new ProjectStruct();
					// A malformed entry is skipped on its own; the rest of the page is still
					// added.
					try {
						JSONObject myjsonobject=mJSONArray.getJSONObject(i);
						Projectlistmenu.setPid(myjsonobject.getInt("projectid"));
						Projectlistmenu.setPname(myjsonobject.getString("address"));
						Projectlistmenu.setPbottom(myjsonobject.getString("bottominfo"));
						// Every item gets the same logo URL.
						Projectlistmenu.setImgurl(Constants.IMG_URL + "/qfzs/logo7.png");

						pageList.add(Projectlistmenu);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Posted before the caller sends its result message, so on the handler's queue the
				// append runs first.
				msgHandler.post(new Runnable() {
					public void run() {
						projectList.addAll(pageList);
					}
				});
			}
			else
			{
				loginState=-1;
				System.out.println("http请求失败");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			loginState=2;
			System.out.println("查不到数据");
		}
		return loginState;
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	/**
	 * Sets the loading text and advances the page before the worker reads datapage, then fetches
	 * with mode 2.
	 */
	class loadMoreOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			loadMoreButton.setText("正在加载中...");
            datapage+=1;
			progressDialog = ProgressDialog.show(ProjectTalk.this, null,"数据加载中...", true, true);
			Thread Projectmore = new Thread(new LoadSearchData());
	        Projectmore.start();
		}
	 
	}
	class ListViewItemSelectListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The adapter's items are ProjectStruct objects; the id is passed as a string under
			// projectid, together with the address, to TackList.
			ProjectStruct Projectinfo = (ProjectStruct)parent.getItemAtPosition(position);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("projectid",String.valueOf(Projectinfo.getPid()));
			bundle.putString("address",Projectinfo.getPname());
			intent.putExtras(bundle);
			intent.setClass(ProjectTalk.this, TackList.class);
			startActivity(intent);
		}
	}
	/**
	 * First load, mode 0: on success the handler builds the adapter.
	 */
	class LoadProjectList implements Runnable {
		public void run() {
			String appURL = Constants.SERVICE_URL + "projectlist";
			int loginState=httpGetProjctList(user_nickname,user_number,user_position,searchValue,appURL);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", loginState);
			bundle.putInt("more",0);
			message.setData(bundle);
			msgHandler.sendMessage(message);
	    }
	}
	class LoadMoreData implements Runnable {
		public void run() {
			String appURL = Constants.SERVICE_URL + "projectlist";
			int loginState=httpGetProjctList(user_nickname,user_number,user_position,searchValue,appURL);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", loginState);
			bundle.putInt("more",1);
			message.setData(bundle);
			msgHandler.sendMessage(message);
	    }
	}
	/**
	 * Mode 2: used by both the search button and the load-more button.
	 */
	class LoadSearchData implements Runnable {
		public void run() {
			String appURL = Constants.SERVICE_URL + "projectlist";
			int loginState=httpGetProjctList(user_nickname,user_number,user_position,searchValue,appURL);
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", loginState);
			bundle.putInt("more",2);
			message.setData(bundle);
			msgHandler.sendMessage(message);
	    }
	}
	private class MyOnclickListener implements View.OnClickListener{
		public void onClick(View v) {
			int mID=v.getId();
			switch(mID){
				case R.id.My_project_search_btn:
					// An empty keyword starts nothing; otherwise the list is emptied and paging
					// restarts at page 0 before the fetch.
					searchValue=My_project_search_text.getText().toString();
					if(searchValue !=null&& !searchValue.equals("")){
						projectList.clear();
						datapage=0;
						progressDialog = ProgressDialog.show(ProjectTalk.this, null,"数据加载中...", true, true);
						Thread ProjectThread = new Thread(new LoadSearchData());
				        ProjectThread.start();
					}else{
						Toast.makeText(ProjectTalk.this, "请填写检索关键词!", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}
}
