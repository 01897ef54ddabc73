/*
 * Employee home screen that hosts four child activities in a TabHost and switches between them
 * from a RadioGroup. initView registers each activity under a tag constant and opens the workbench
 * tab first. The group's listener maps each checked button id to the matching tag, so the radio
 * buttons act as the tab bar.
 */
package com.example.qfzs;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

/*
 * 员工主界面：工作台、项目讨论、我的、客户项目
 */
@SuppressLint("NewApi")
public class HomeActivity extends TabActivity {

	/**
	 * Each tag links one TabHost tab to the radio button that selects it and is also passed as
	 * that tab's indicator label.
	 */
	public static final String TAB_WORKPLANT = "WORKPLANT_ACTIVITY";
	public static final String TAB_TALK = "TALK_ACTIVITY";
	public static final String TAB_MYINFO = "MYINFO_ACTIVITY";
	public static final String TAB_CLIENT = "CLIENT_ACTIVITY";
	//控件
	private TabHost mTabHost;
	private RadioGroup mTabButtonGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		// Looked up before initView, which attaches its listener to this group.
		mTabButtonGroup = (RadioGroup) findViewById(R.id.home_radio_button_group);
		initView();
	}

	private void initView() {
		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(TAB_WORKPLANT).setIndicator(TAB_WORKPLANT).setContent(new Intent(this, Workplant.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_TALK).setIndicator(TAB_TALK).setContent(new Intent(this, ProjectTalk.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MYINFO).setIndicator(TAB_MYINFO).setContent(new Intent(this, Personal.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_CLIENT).setIndicator(TAB_CLIENT).setContent(new Intent(this, ProjectList.class)));
		// Only the TabHost is set here; which radio button is checked at start comes from the
		// layout.
		mTabHost.setCurrentTabByTag(TAB_WORKPLANT);
		// 选项卡切换监听器
		mTabButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id not listed below leaves the current tab unchanged.
				switch (checkedId) {
					case R.id.home_tab_workplant:
						mTabHost.setCurrentTabByTag(TAB_WORKPLANT);
						break;
					case R.id.home_tab_talk:
						mTabHost.setCurrentTabByTag(TAB_TALK);
						break;
					case R.id.home_tab_myinfo:
						mTabHost.setCurrentTabByTag(TAB_MYINFO);
						break;
					case R.id.home_tab_client:
						mTabHost.setCurrentTabByTag(TAB_CLIENT);
						break;
				}
			}
		});
	}
}
