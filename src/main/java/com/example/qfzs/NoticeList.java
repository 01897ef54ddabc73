/*
 * Shows the notice list page by page, with a load-more button in the ListView footer. onCreate
 * starts LoadNoticeList for page 0, and each footer click raises datapage and starts LoadMoreData.
 * Both runnables call httpGetNoticeList on a worker thread, which parses one page and queues its
 * items onto the UI thread to be added to projectList. It then sends msgHandler a message whose
 * more flag says whether to create the adapter or just refresh it. Tapping a row opens
 * NoticeDetail with that notice's id.
 */
package com.example.qfzs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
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
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeList extends Activity implements OnScrollListener {

	/*
	 * 实现公告列表界面
	 */
	
	
	private int datapage = 0; // 翻页参数
	/**
	 * Total notice count from the last response; on the first load, a value no greater than
	 * Constants.PAGE_NUMBER hides the footer.
	 */
	private int totalnumber = 0; // 数据总数
	/**
	 * A 1 from the server means no pages remain, so the footer is hidden after the next load-more.
	 */
	private int removefooter = 0; // 是否去除“加载更多”按钮
	private ArrayList<ProjectStruct> projectList = new ArrayList<ProjectStruct>(); // 信息存储

	private ImageView back_Btn; // 后退按钮
	private TextView title_TextView; // 标题
	private ListView list; // ListView容器
	private Button loadMoreButton;
	private View loadMoreView;
	private ProjectAdapter adapter; // 适配器
	private ProgressDialog progressDialog = null;
	/**
	 * Holds the result of httpGetNoticeList: 1 on success, -1 on failure.
	 */
	private int isNetError; // 网络异常

	@SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.noticelist);
		list = (ListView) findViewById(R.id.notice_list);
		// 创建list的footView
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		// 设置footview中的button的响应回调
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
		loadMoreButton.setOnClickListener(new loadMoreOnClickListener());
		// The footer is added before any adapter is set, which older ListView versions require for
		// addFooterView.
		list.addFooterView(loadMoreView);
		back_Btn = (ImageView) findViewById(R.id.title_logo_IV);
		title_TextView = (TextView) findViewById(R.id.title_Text_TV);
		title_TextView.setText("公告通知");
		progressDialog = ProgressDialog.show(NoticeList.this, "数据加载中..",
				"数据加载中..请稍等....", true, true);
		Thread ProjectThread = new Thread(new LoadNoticeList()); // 在界面加载后就获得数据
		ProjectThread.start();
		list.setOnItemClickListener(new ListViewItemSelectListener());
		list.setOnScrollListener(this); // 设置滚动回调函数

		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener);
	}

	private class MyOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			int mID = v.getId();
			switch (mID) {
			case R.id.title_logo_IV:
				NoticeList.this.finish();
				break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler msgHandler = new Handler() {
		/*
		 * 处理接受到的网络数据
		 */
		@Override
		public void handleMessage(Message msg) {
			isNetError = msg.getData().getInt("isNetError");
			if (progressDialog != null)
				progressDialog.dismiss();
			if (isNetError == 1) {
				int moreValue = msg.getData().getInt("more");
				// 第一次读取数据，创建适配器
				if (moreValue == 0) {
					adapter = new ProjectAdapter(NoticeList.this, projectList);
					list.setAdapter(adapter);
					// Example: if PAGE_NUMBER were 10 and totalnumber 8, everything fits on the
					// first page, so the footer is hidden.
					if (totalnumber <= Constants.PAGE_NUMBER) {
						loadMoreView.setVisibility(View.GONE);
					}
				} else {
					// 更新数据
					adapter.notifyDataSetChanged();
					// 如果数据已经加载完毕，则没有更多了
					if (removefooter == 1) {
						loadMoreView.setVisibility(View.GONE);
					} else
						loadMoreButton.setText("点击查看更多...");
				}
			} else {
				Toast.makeText(NoticeList.this, "数据读取失败!", Toast.LENGTH_SHORT)
						.show();
				// 没读到的一页，下次加载更多时重新读取
				datapage--;
				loadMoreButton.setText("点击查看更多...");
			}
		}
	};

	class LoadNoticeList implements Runnable {
		// 一次读取50条数据
		@Override
		public void run() {
			// 联网获取数据
			String appURL = Constants.SERVICE_URL + "noticelist";
			int loginState = httpGetNoticeList(appURL);
			// 发送消息给handler
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", loginState);
			// more 0 tells the handler to build the adapter over projectList.
			bundle.putInt("more", 0);
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	class LoadMoreData implements Runnable {

		@Override
		public void run() {
			// 联网获取数据
			String appURL = Constants.SERVICE_URL + "noticelist";
			int loginState = httpGetNoticeList(appURL);
			// 发送消息给handler
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putInt("isNetError", loginState);
			// more 1 tells the handler to refresh the existing adapter instead of creating one.
			bundle.putInt("more", 1);
			message.setData(bundle);
			msgHandler.sendMessage(message);
		}
	}

	/**
	 * POSTs the current datapage and expects JSON with noticelist, totalnumber and removefooter.
	 * totalnumber and removefooter arrive as strings and are parsed as integers, so a missing key
	 * or a non-numeric value throws and the whole page fails with -1. A single malformed notice is
	 * skipped without failing the page.
	 */
	private int httpGetNoticeList(String validateUrl) {
		int loginState = 0;
		HttpPost httpRequest = new HttpPost(validateUrl);
		// 设置请求参数
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", String.valueOf(datapage)));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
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
				// 解析json文件
				JSONObject mObject = new JSONObject(builder.toString());
				JSONArray mJSONArray = mObject.getJSONArray("noticelist");
				// 获得数据总数和是否去除“加载更多”按钮
				totalnumber = Integer.parseInt(mObject
						.getString("totalnumber"));
				removefooter = Integer.parseInt(mObject
						.getString("removefooter"));
				// 解析noticelist参数，本页数据交给UI线程加入列表，列表只在UI线程改变
				final ArrayList<ProjectStruct> pageList = new ArrayList<ProjectStruct>();
				for (int i = 0; i < mJSONArray.length(); i++) {
					ProjectStruct Projectlistmenu = new ProjectStruct();
					try {
						JSONObject item = mJSONArray.getJSONObject(i);
						Projectlistmenu.setPid(item.getInt("noticeid"));
						Projectlistmenu.setPname(item.getString("object"));
						// bottominfo存储日期信息
						Projectlistmenu.setPbottom(item.getString("bottominfo"));
						// 获得图片的url字符串
						Projectlistmenu.setImgurl(Constants.IMG_URL
								+ item.getString("img"));
						pageList.add(Projectlistmenu);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The items are posted before the caller sends its message, and both enter the
				// same queue in that order. projectList therefore already holds the page when
				// handleMessage refreshes the view.
				msgHandler.post(new Runnable() {
					public void run() {
						projectList.addAll(pageList);
					}
				});
				loginState = 1;
			} else {
				loginState = -1;
				System.out.println("http请求失败");
			}

		} catch (Exception e) {
			e.printStackTrace();
			loginState = -1;
			System.out.println("http异常抛出");
		}
		return loginState;
	}

	/**
	 * Scrolling triggers nothing; more data loads only through the footer button.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	class loadMoreOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			/*
			 * 当按下“加载更多”按钮时调用此函数
			 */
			loadMoreButton.setText("正在加载中...");
			datapage++;
			// The handler closes whichever dialog progressDialog refers to when the result
			// arrives, so this new one is the one dismissed.
			progressDialog = ProgressDialog.show(NoticeList.this, null,
					"数据加载中...", true, true);
			Thread Projectmore = new Thread(new LoadMoreData());
			Projectmore.start();
		}
	}

	class ListViewItemSelectListener implements OnItemClickListener {
		// 事件监听要从某个入口切入，这里选择列表项的点击事件
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 通过parent适配器视图来获得存储于ProjectStruct里的信息
			ProjectStruct Projectinfo = (ProjectStruct) parent
					.getItemAtPosition(position);
			// 将对应的id传递给NoticeDetail
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("noticeid", String.valueOf(Projectinfo.getPid()));
			intent.putExtras(bundle);
			intent.setClass(NoticeList.this, NoticeDetail.class);
			startActivity(intent);
		}
	}
}
