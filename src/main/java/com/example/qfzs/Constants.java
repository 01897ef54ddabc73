/*
 * Holds the network settings shared by the activities: every URL is built on one host string taken
 * from the qfzs.server system property or a fixed fallback, alongside the list page size and the
 * app version string.
 */
package com.example.qfzs;

/*
 * 网络参数设置
 */
public class Constants {
    //服务器，由系统属性qfzs.server设置，默认为公司服务器
	public static final String SERVER = System.getProperty("qfzs.server", "203.0.113.10:8083");
    //网络地址
	public static final String SERVICE_URL = "http://" + SERVER + "/qfzs/Rbac/index.php/Androidapi/";
	/**
	 * Image names from list replies are appended to this prefix, as FindMyProject does with each
	 * item's img field.
	 */
	public static final String IMG_URL = "http://" + SERVER + "/qfzs/Public/Uploads/";
	public static final String IMG_URL_QFZS = "http://" + SERVER + "/qfzs/Public/qfzs/"; 
	//讨论地址
	public static final String TALK_URL = "http://" + SERVER + "/qfzs/Rbac/index.php/Abcforios/discussion";
	//关于地址
	public static final String ABOUT_URL = "http://" + SERVER + "/qfzs/Rbac/index.php/Abcforios/newsdetail/id/";
	//ListView加载页数
	public static final int PAGE_NUMBER = 50;
	//版本号
	public static final String VERSION_NUMBER = "1.01";
}
