/*
 * Contract for paged loading: getValues fetches the first page and getNext the following one. Both
 * report through a DataLoadedCallback, which also shows or hides the loading and retry views.
 */
package com.pelnetro.market.page;

import android.view.View;

import java.util.ArrayList;

/**
 * @功能：分页抽象业务回调接口
 *
 * @param <T>
 *            ：参数类型
 */
public interface AbstractDataLoaderHandler<T> {

	/** 获取数据 */
	public void getValues(DataLoadedCallback<T> callback);

	/** 判断当界面滑动到最后，需要加载下一页的时候，是否处于加载中（防止重复加载） */
	public boolean isLoading();

	/** 获取最大的Item Size */
	public int getMaxItems();

	/** 获取更多Item */
	public void getNext(DataLoadedCallback<T> callback);

	/** 通过回调接口，可以主动通知数据加载方已经加载了，更新当前adapter */
	public interface DataLoadedCallback<T> {
		
		void showReloading(boolean reloading);

		void showLoading(boolean loading);

		View getReloadingView();
		
		void dataLoaded(ArrayList<T> data);
	}
}
