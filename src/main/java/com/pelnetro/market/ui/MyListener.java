/*
 * Answers both pull gestures by posting, through an Android Handler, a message 2000 ms later that
 * reports completion to the PullToRefreshLayout with code 0.
 */
package com.pelnetro.market.ui;

import android.os.Handler;
import android.os.Message;

import com.pelnetro.market.page.TypeDataLoaderHandler;

//我的监听者
public class MyListener implements PullToRefreshLayout.OnRefreshListener {

	private TypeDataLoaderHandler handler;
	
	@Override
	public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
		// 下拉刷新操作
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 千万别忘了告诉控件刷新完毕了哦！
				pullToRefreshLayout.refreshFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 2000);
	}

	@Override
	public void onLoadMore(final PullToRefreshLayout pullToRefreshLayout) {
// 加载操作
		
		
		
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 千万别忘了告诉控件加载完毕了哦！
				pullToRefreshLayout.loadmoreFinish(0);
			}
		}.sendEmptyMessageDelayed(0, 2000);
	}
}
