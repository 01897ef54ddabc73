package com.example.qfzs;

/*
 * 网络参数设置
 */
public class Constants {
    //网络地址
	public static final String SERVICE_URL = "http://203.0.113.10:8083/qfzs/Rbac/index.php/Androidapi/";
	public static final String IMG_URL = "http://203.0.113.10:8083/qfzs/Public/Uploads/";
	public static final String IMG_URL_QFZS = "http://203.0.113.10:8083/qfzs/Public/qfzs/"; 
	//讨论地址
	public static final String TALK_URL = "http://203.0.113.10:8083/qfzs/Rbac/index.php/Abcforios/discussion";
	//关于地址
	public static final String ABOUT_URL = "http://203.0.113.10:8083/qfzs/Rbac/index.php/Abcforios/newsdetail/id/";
	//ListView加载页数
	public static final int PAGE_NUMBER = 50;
	//版本号
	public static final String VERSION_NUMBER = "1.01";
}
