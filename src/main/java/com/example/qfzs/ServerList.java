/*
 * Paged list of service items. Each load posts the current page number to the serverlist endpoint
 * on a background thread and parses the JSON reply. The page's items are queued to be appended to
 * serverList on the UI thread. For the first load (more 0) msgHandler creates a ProjectAdapter
 * over serverList. For later loads it refreshes the adapter and hides the load-more footer when
 * the server sends removefooter 1. Tapping a row opens ServerDetail with that item's id as
 * "noticeid".
 */
package com.example.qfzs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 管家服务列表，点击查看服务详情
 */
public class ServerList extends Activity {

	/**
	 * Zero-based page index sent as "page"; the first load requests page 0.
	 */
	private int datapage = 0; // 翻页参数
	private int totalnumber = 0; // 数据总数
	/**
	 * Set from each reply; 1 means the server has no further pages.
	 */
	private int removefooter = 0; // 是否去除“加载更多”按钮
	private ArrayList<ProjectStruct> serverList = new ArrayList<ProjectStruct>();
	private ListView list;
	private Button loadMoreButton;
	private View loadMoreView;
	private ProjectAdapter adapter;
	private ProgressDialog progressDialog = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticelist);
		list = (ListView) findViewById(R.id.notice_list);
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMoreButton.setText("正在加载中...");
				// Incremented before the request so httpGetServerList asks for the next page;
				// msgHandler steps it back if the load fails.
				datapage++;
				loadServerList(1);
			}
		});
		// Added before any adapter is set, which older ListView versions require for footers.
		list.addFooterView(loadMoreView);
		((TextView) findViewById(R.id.title_Text_TV)).setText("管家服务");
		findViewById(R.id.title_logo_IV).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ProjectStruct serverinfo = (ProjectStruct) parent.getItemAtPosition(position);
				Intent intent = new Intent(ServerList.this, ServerDetail.class);
				intent.putExtra("noticeid", String.valueOf(serverinfo.getPid()));
				startActivity(intent);
			}
		});
		loadServerList(0);
	}

	/*
	 * 联网读取一页服务，more为0时创建适配器，为1时追加
	 */
	private void loadServerList(final int more) {
		progressDialog = ProgressDialog.show(ServerList.this, "数据加载中..", "数据加载中..请稍等....", true, true);
		new Thread(new Runnable() {
			public void run() {
				Message message = new Message();
				// arg1 is 1 for success and -1 for failure; arg2 echoes more so the handler knows
				// whether to create or refresh the adapter.
				message.arg1 = httpGetServerList(Constants.SERVICE_URL + "serverlist");
				message.arg2 = more;
				msgHandler.sendMessage(message);
			}
		}).start();
	}

	Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// For example, a failed request for page 2 sets datapage back to 1, so the next tap
			// asks for page 2 again.
			if (msg.arg1 != 1) {
				Toast.makeText(ServerList.this, "数据读取失败!", Toast.LENGTH_SHORT).show();
				// 没读到的一页，下次加载更多时重新读取
				datapage--;
				loadMoreButton.setText("点击查看更多...");
			} else if (msg.arg2 == 0) {
				adapter = new ProjectAdapter(ServerList.this, serverList);
				list.setAdapter(adapter);
				// The footer is hidden when all items fit on the first page, that is when
				// totalnumber does not exceed PAGE_NUMBER.
				if (totalnumber <= Constants.PAGE_NUMBER) {
					loadMoreView.setVisibility(View.GONE);
				}
			} else {
				// The adapter re-copies serverList here, which by now includes the page appended
				// by the posted Runnable.
				adapter.notifyDataSetChanged();
				if (removefooter == 1) {
					loadMoreView.setVisibility(View.GONE);
				} else
					loadMoreButton.setText("点击查看更多...");
			}
		}
	};

	private int httpGetServerList(String validateUrl) {
		HttpPost httpRequest = new HttpPost(validateUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// datapage is read on the worker thread at request time.
		params.add(new BasicNameValuePair("page", String.valueOf(datapage)));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				return -1;
			}
			StringBuilder builder = new StringBuilder();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			for (String s = buffer.readLine(); s != null; s = buffer.readLine()) {
				builder.append(s);
			}
			JSONObject mObject = new JSONObject(builder.toString());
			JSONArray mJSONArray = mObject.getJSONArray("serverlist");
			// Both counts arrive as strings; a non-numeric value throws and the load returns -1.
			totalnumber = Integer.parseInt(mObject.getString("totalnumber"));
			removefooter = Integer.parseInt(mObject.getString("removefooter"));
			// 本页数据交给UI线程加入列表，列表只在UI线程改变
			final ArrayList<ProjectStruct> page = new ArrayList<ProjectStruct>();
			for (int i = 0; i < mJSONArray.length(); i++) {
				JSONObject item = mJSONArray.getJSONObject(i);
				ProjectStruct server = new ProjectStruct();
				server.setPid(item.getInt("noticeid"));
				server.setPname(item.getString("object"));
				server.setPbottom(item.getString("bottominfo"));
				// The image name is relative to IMG_URL, so the full URL is built here.
				server.setImgurl(Constants.IMG_URL + item.getString("img"));
				page.add(server);
			}
			// Posted to msgHandler before loadServerList sends its result message on the same
			// handler. The append therefore runs before handleMessage builds or refreshes the
			// adapter.
			msgHandler.post(new Runnable() {
				public void run() {
					serverList.addAll(page);
				}
			});
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
