/*
 * A RelativeLayout that holds a refreshing flag and a loading flag, which refreshFinish and
 * loadmoreFinish clear. OnRefreshListener declares the callbacks for a pull to refresh and for a
 * pull to load more.
 */
package com.pelnetro.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 下拉刷新、上拉加载的布局，记录正在刷新或加载的状态
 */
public class PullToRefreshLayout extends RelativeLayout {

	private boolean refreshing;
	private boolean loading;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 结束刷新，refreshResult 为 0 表示成功 */
	public void refreshFinish(int refreshResult) {
		refreshing = false;
	}

	/** 结束加载，refreshResult 为 0 表示成功 */
	public void loadmoreFinish(int refreshResult) {
		loading = false;
	}

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
