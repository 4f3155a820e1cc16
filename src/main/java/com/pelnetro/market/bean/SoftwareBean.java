package com.pelnetro.market.bean;

/**
 * @功能：软件实体
 */
public class SoftwareBean {

	/**
	 * All fields are public and set directly, with no checks.
	 */
	public int _id;
	/** 软件名称 */
	public String name;
	/** 开发者 */
	public String develope;
	/** 平均分 */
	public int avg;
	/** 图标 */
	public String icon;
}
