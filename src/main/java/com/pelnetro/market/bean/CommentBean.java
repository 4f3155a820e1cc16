package com.pelnetro.market.bean;

/**
 * @功能：点评实体
 */
public class CommentBean {

	/** 评论内容 */
	public String info;
	/** 昵称 */
	public String niceName;
	/** 分数 */
	public int score;
	/** 时间 */
	public String time;
}
