/*
 * Keeps a growing list of items for a ListView and fetches them page by page through an
 * AbstractDataLoaderHandler. The constructor shows the loading footer and asks the handler for the
 * first page, each page arrives in dataLoaded, and scrolling to the end asks for the next page
 * until getMaxItems is reached. The handler gets this adapter as its callback, so through
 * showLoading, showReloading and getReloadingView it can swap the footer between the loading view
 * and the reload view. Subclasses supply getView.
 */
package com.pelnetro.market.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * @功能：分页列表的适配器。列表滑到底部时向 handler 取下一页，页脚显示加载中或重新加载
 *
 * @param <T>
 *            ：元素类型
 */
public abstract class AbstractPageableAdapter<T> extends BaseAdapter implements
		AbstractDataLoaderHandler.DataLoadedCallback<T>, AbsListView.OnScrollListener {

	private final ListView mListView;
	private final Context mContext;
	private final AbstractDataLoaderHandler<T> mHandler;
	private final View mLoadingView;
	private final View mReloadingView;
	private final ArrayList<T> mItems = new ArrayList<T>();

	public AbstractPageableAdapter(ListView listView, Context context, int loadingViewResourceId,
			int reloadViewResourceId, AbstractDataLoaderHandler<T> handler) {
		mListView = listView;
		mContext = context;
		mHandler = handler;
		LayoutInflater inflater = LayoutInflater.from(context);
		mLoadingView = inflater.inflate(loadingViewResourceId, listView, false);
		mReloadingView = inflater.inflate(reloadViewResourceId, listView, false);
		showLoading(true);
		handler.getValues(this);
	}

	public Context getContext() {
		return mContext;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void dataLoaded(ArrayList<T> data) {
		mItems.addAll(data);
		// Once the total reaches or passes getMaxItems, the loading footer goes for good because
		// onScroll never asks again; below that it stays up for the next page.
		if (mItems.size() >= mHandler.getMaxItems()) {
			showLoading(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public void showLoading(boolean loading) {
		showFooter(mLoadingView, loading);
	}

	@Override
	public void showReloading(boolean reloading) {
		showFooter(mReloadingView, reloading);
	}

	@Override
	public View getReloadingView() {
		return mReloadingView;
	}

	private void showFooter(View footer, boolean show) {
		// Removing the footer first keeps it from being added twice when show is repeated.
		mListView.removeFooterView(footer);
		if (show) {
			mListView.addFooterView(footer, null, false);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// totalItemCount counts footers too, so with 10 items and the loading footer it is 11, and
		// a first visible row of 2 plus 9 visible rows reaches 11.
		boolean lastInView = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
		// isLoading keeps repeated scroll events from asking for the same page twice, and the size
		// check stops the requests at getMaxItems.
		if (lastInView && !mHandler.isLoading() && mItems.size() < mHandler.getMaxItems()) {
			showLoading(true);
			mHandler.getNext(this);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
