package com.pelnetro.market.page;

import java.util.ArrayList;

/**
 * 返回实体
 *
 * @param <T>
 *            ：元素类型
 */
public class AbstractDataResult<T> {

	/** 最大的Item Size */
	public int maxItems;
	/** 接口返回参数 */
	public ArrayList<T> values;

}
