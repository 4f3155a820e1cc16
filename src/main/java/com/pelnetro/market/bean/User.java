/*
 * Plain holder for a user's id, names, email and login flag.
 */
package com.pelnetro.market.bean;

/**
 * @功能：用户实体
 */
public class User {

	public int _id;
	/** 登录名 */
	public String loginName;
	/** 昵称 */
	public String niceName;
	/** 邮箱 */
	public String email;
	public boolean isLogin;
}
