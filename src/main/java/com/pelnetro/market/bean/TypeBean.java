package com.pelnetro.market.bean;

/**
 * @功能：软件类型实体
 */
public class TypeBean {

	/**
	 * All fields are public and set directly, with no checks.
	 */
	public int _id;
	/** 分类名称 */
	public String name;
	/** 分类描述 */
	public String remark;
	/** 图标 */
	public String icon;
}
