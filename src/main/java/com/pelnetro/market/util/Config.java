/*
 * Reads display and save flags and a saved User from one private SharedPreferences file named
 * NAME; putUser writes the five user keys that getUser reads back, so the key names in both
 * methods must stay matched.
 */
package com.pelnetro.market.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnetro.market.bean.User;

public class Config {
	public static final String NAME = "com.apktv.market_preferences";
	private Context mContext;

	public Config(Context context){
		mContext = context;
	}
	

	/**
	 * 是否需要图标显示
	 */	
	public boolean isShowIcon() {
		// A missing key yields true, so each flag stays on until it is stored as false.
		return mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getBoolean("isShowIcon", true);
	}
	
	/**
	 * 是否需要保存图标
	 */	
	public boolean isSaveIcon() {
		return mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getBoolean("isSaveIcon", true);
	}
	
	/**
	 * 是否需要保存截屏图片
	 */	
	public boolean isSaveCut() {
		return mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
				.getBoolean("isSaveCut", true);
	}
	
	public User getUser(){
		SharedPreferences settings = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		// With nothing stored yet, this returns id 0, empty strings and isLogin false.
		User user = new User();
		user._id = settings.getInt("id", 0);
		user.loginName = settings.getString("loginName", "");
		user.niceName = settings.getString("niceName", "");
		user.email = settings.getString("email", "");
		user.isLogin = settings.getBoolean("isLogin", false);
		return user;
	}
	
	public void putUser(User user){
		SharedPreferences settings = mContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt("id", user._id);
		edit.putString("loginName", user.loginName);
		edit.putString("niceName", user.niceName);
		edit.putString("email", user.email);
		edit.putBoolean("isLogin", user.isLogin);
		// commit writes synchronously on the calling thread before returning.
		edit.commit();
	}
}
