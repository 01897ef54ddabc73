/*
 * Tab screen holding the upload form and the submitted list for one materialtype, switched by a
 * radio group. onCreate reads materialtype, fromtype and address from the launching Intent and
 * sets the title from materialtype. initView then builds two tabs whose Intents each carry those
 * three values, with fromtype passed under the key activitytype. fromtype 2 opens on the list tab;
 * any other value opens on the upload tab.
 */
package com.example.qfzs;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

@SuppressLint("NewApi")
public class Auxiliarymaterial extends TabActivity {

	/**
	 * Tags used both as indicator text and by setCurrentTabByTag, so the radio listener and
	 * initial selection depend on these exact values.
	 */
	public static final String TAB_MTUPLOAD = "MTUPLOAD_ACTIVITY";  
	public static final String TAB_MTLIST = "MTLIST_ACTIVITY";
	//控件
	private TabHost mTabHost;
	private RadioGroup mTabButtonGroup;
	private ImageView back_Btn;
	private TextView title_TextView;
	
	/*主要变量*/
	private String materialtype;
	private String fromtype;
	private String activaddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auxiliarymt);
		mTabButtonGroup = (RadioGroup )findViewById( R.id.auximt_radio_button_group ) ;   
		back_Btn = (ImageView )findViewById(R.id.title_logo_IV);
		title_TextView = (TextView)findViewById(R.id.title_Text_TV);
		
		//获得Intent
		Intent intent = getIntent();    //得到intent对象
		Bundle bundle = intent.getExtras();     //得到传过来的bundle
		// All three extras are read without checks; AuxiliaryUpload sends fromtype 2 after a
		// successful upload so the list appears.
		materialtype = bundle.getString("materialtype");
		fromtype = bundle.getString("fromtype");
		activaddress = bundle.getString("address");
		if(materialtype.equals("1")){
			title_TextView.setText("辅材下单");
		}else if(materialtype.equals("2")){
			title_TextView.setText("主材配送单");
		}else if(materialtype.equals("3")){
			title_TextView.setText("外加工材料单");
		}else if(materialtype.equals("4")){
			title_TextView.setText("辅材退货");
		}else if(materialtype.equals("5")){
			title_TextView.setText("主材退货");
		}else if(materialtype.equals("6")){
			title_TextView.setText("外加工退货");
		}else if(materialtype.equals("9")){
			title_TextView.setText("零配材料");
		}else if(materialtype.equals("11")){
			title_TextView.setText("辅材验收");
		}else if(materialtype.equals("12")){
			title_TextView.setText("主材验收");
		}else if(materialtype.equals("13")){
			title_TextView.setText("安装材料验收");
		}else if(materialtype.equals("21")){
			title_TextView.setText("工程延期单");
		}else if(materialtype.equals("22")){
			title_TextView.setText("单项工程工程量签证单");
		}else if(materialtype.equals("23")){
			title_TextView.setText("工程部工程变更单");
		}else if(materialtype.equals("24")){
			title_TextView.setText("备用金领取单");
		}else if(materialtype.equals("25")){
			title_TextView.setText("人工工资领取单");
		}
		else{
			title_TextView.setText("装修千里眼");
		}
		MyOnclickListener mOnclickListener = new MyOnclickListener();
		back_Btn.setOnClickListener(mOnclickListener );        //先获取到大button,然后放监听器
		initView();
	}

	private void initView() {
		mTabHost = getTabHost();
		Intent i_mtupload = new Intent(this, AuxiliaryUpload.class);
		Bundle bundle_i = new Bundle();//创建一个bundle  
        bundle_i.putString("materialtype",materialtype);
        // Child screens receive fromtype under the key activitytype, not fromtype.
        bundle_i.putString("activitytype",fromtype);
        bundle_i.putString("address",activaddress);
        i_mtupload.putExtras(bundle_i);
		
		Intent i_mtlist = new Intent(this, AuxiliaryList.class);
		Bundle bundle_s = new Bundle();//创建一个bundle  
        bundle_s.putString("materialtype",materialtype);
        bundle_s.putString("activitytype",fromtype);
        bundle_s.putString("address",activaddress);
        i_mtlist.putExtras(bundle_s);
		

		mTabHost.addTab( mTabHost.newTabSpec(TAB_MTUPLOAD).setIndicator(TAB_MTUPLOAD).setContent(i_mtupload));  
		mTabHost.addTab( mTabHost.newTabSpec(TAB_MTLIST).setIndicator(TAB_MTLIST).setContent(i_mtlist));
		
		// Value 1 and any unknown value both pick the upload tab, so only 2 shows the list first.
		if(fromtype.equals("1")){
			mTabHost.setCurrentTabByTag(TAB_MTUPLOAD);
		}else{
			if(fromtype.equals("2")){
				mTabHost.setCurrentTabByTag(TAB_MTLIST);
			}else{
				mTabHost.setCurrentTabByTag(TAB_MTUPLOAD);
			}
		}
        // 选项卡切换监听器  
		mTabButtonGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId){
				switch (checkedId)
				{
					case R.id.auximt_tab_upload:
					{
						mTabHost.setCurrentTabByTag(TAB_MTUPLOAD);  //切换tab
						break ;
					}
					case R.id.auximt_tab_list:
					{
						mTabHost.setCurrentTabByTag(TAB_MTLIST);
						break;
					}
				}
			}
        } 
        );
	}
	//内部类书写监听器
	private class MyOnclickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {       
			int mID = v.getId();
			// 执行跳转等操作   
			switch (mID){
				// Only the title logo uses this listener, so this case closes the screen and
				// returns to the previous one.
				case R.id.title_logo_IV:
					Auxiliarymaterial.this.finish();
			}
		}
	}
}
