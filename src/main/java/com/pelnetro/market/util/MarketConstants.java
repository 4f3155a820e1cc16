/*
 * Holds shared values for the market client: server base URLs, the storage folder, download status
 * codes, string interface numbers sent with server requests, the page size and a key for md5
 * checks.
 */
package com.pelnetro.market.util;

import android.os.Environment;

public class MarketConstants {
	/** 服务器地址，可由系统属性 market.server 指定 */
	public static final String DOWN_URL = System.getProperty("market.server", "http://203.0.113.10:8080/");
	/**
	 * Set once at class initialization, so the property must be set before this class is first
	 * used; the base must end in a slash, since a base of "x/" gives "x/server/".
	 */
	public static final String SERVER_URL = DOWN_URL + "server/";
	
	public static final String DOWN_SERVER_URL = DOWN_URL + "client/";
	
	/**
	 * Resolved from external storage once, when the class loads.
	 */
	public static final String SDCARD = Environment
			.getExternalStorageDirectory() + "/.592ppc/";
	
	/**
	 * Distinct codes 1 to 8 for the states of a download.
	 */
	public static final int DOWNLOAD_START = 1;
	public static final int DOWNLOAD_DOWNLOAD = 2;
	public static final int DOWNLOAD_SPACE = 3;
	public static final int DOWNLOAD_GO = 4;
	public static final int DOWNLOAD_CANCEL = 5;
	public static final int DOWNLOAD_ERROR = 6;
	public static final int DOWNLOAD_SUCCESS = 7;
	public static final int DOWNLOAD_ERROR_SERVER = 8;

	public static final String TYPE_LOGIN = "1";//接口编号	登录
	public static final String TYPE_REGISTER = "2";//接口编号	注册	
	public static final String TYPE_NEWS_LIST = "3";//接口编号	活动列表
	public static final String TYPE_RESOURCES_LIST = "4";//接口编号	资源列表
	public static final String TYPE_RATING_LIST = "5";//接口编号	评级列表
	public static final String TYPE_TYPE_LIST = "6";//接口编号	分类标签列表
	public static final String TYPE_TYPE_INFO_LIST = "7";//接口编号	指定分类标签的资源列表
	public static final String TYPE_SOFTWARE_INFO = "8";//接口编号	获取软件详细信息
	public static final String TYPE_SEARCH = "9";//接口编号	搜索
	public static final String TYPE_SOFTWARE_PHOTOS = "10";//接口编号	获取软件缩略图
	public static final String TYPE_ERROR_ADD = "11";//接口编号	错误报告
	public static final String TYPE_COMMENT_ADD = "12";//接口编号	添加评论
	public static final String TYPE_RESOURCES_INFO_LIST = "13";//接口编号	获取软件详细信息列表
	public static final String TYPE_DOWNLOAD = "14";//接口编号	下载还是更新
	public static final String TYPE_COMMENT_LIST = "15";//接口编号	获取评论列表
	
	public static final int MAX_SIZE_PER_PAGE = 10;	// 每页显示的条数
	
	public static final String MD5_KEY = "YOUR_MD5_KEY";// md5 验证必须的参数
}
