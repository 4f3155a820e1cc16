/*
 * Loads the comments for one software item page by page from the server for a paged list.
 * getValues starts FirstBackgroundTask, which fetches page 1 and the total count. getNext starts
 * BackgroundTask for the next page while fewer comments are held than that total. Both tasks
 * report to resultAvailable with a state code: 2 or 0 when the first page succeeds or fails, and 1
 * or -1 for a later page. Successful pages are appended to mValues and passed to the last callback
 * given, and failures show a reload button that repeats the same request.
 */
package com.pelnetro.market.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.pelnetro.market.R;
import com.pelnetro.market.bean.CommentBean;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理分页的控制器
 */
public class CommentDataLoaderHandler implements
		AbstractDataLoaderHandler<CommentBean>,
		AbstractDataResponseHandler<AbstractDataResult<CommentBean>> {
	
	private Activity mActivity;
	private boolean mLoading;
	private int mMaxItems;
	/**
	 * Total comment count from the first response's "size" field; it stays 0 until the first page
	 * arrives, so getNext does nothing before that.
	 */
	private int MAX_ITEMS;
	/**
	 * Number of the last page requested; the first-page task sets it to 1 and each next-page task
	 * moves it by one.
	 */
	private int pageNo;
	private DataLoadedCallback<CommentBean> mCallback;
	private ArrayList<CommentBean> mValues = new ArrayList<CommentBean>();
	private int mSoftId;

	public CommentDataLoaderHandler(Activity activity, int softId) {
		this.mActivity = activity;
		this.mSoftId = softId;
	}

	public ArrayList<CommentBean> getValues() {
		return mValues;
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	@Override
	public int getMaxItems() {
		return mMaxItems;
	}

	@Override
	public void getNext(DataLoadedCallback<CommentBean> callback) {
		// With MAX_ITEMS 25 and 20 comments held, a page is requested, and once 25 are held calls
		// are ignored. The size passed to execute is not read by the task, which uses pageNo
		// instead.
		if (mValues.size() < MAX_ITEMS) {
			mLoading = true;
			mCallback = callback;
			new CommentDataLoaderHandler.BackgroundTask(this)
					.execute(mValues.size());
		}
	}

	@Override
	public void getValues(DataLoadedCallback<CommentBean> callback) {
		// Once comments are held they are delivered synchronously from memory; an empty first page
		// leaves the list empty, so a later call fetches again.
		if (mValues.isEmpty()) {
			mCallback = callback;
			new CommentDataLoaderHandler.FirstBackgroundTask(this).execute();
		} else {
			callback.dataLoaded(mValues);
		}
	}

	@Override
	public void resultAvailable(int state, AbstractDataResult<CommentBean> result) {
		if (state == 1) {
			mLoading = false;
			// Only the first non-zero total is kept, since next-page results leave maxItems at its
			// default of 0.
			if (mMaxItems == 0) {
				mMaxItems = result.maxItems;
			}

			mValues.addAll(result.values);
			mCallback.dataLoaded(result.values);
		} else if (state == 2) {
			// An empty first page shows the message view and leaves mLoading and the callback
			// untouched.
			if (result.values.size() == 0) {// 返回的数据为空
				mActivity.findViewById(R.id.msg).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.load).setVisibility(View.GONE);
			} else {
				mActivity.findViewById(R.id.load).setVisibility(View.GONE);
				mActivity.findViewById(R.id.list).setVisibility(View.VISIBLE);

				mLoading = false;
				if (mMaxItems == 0) {
					mMaxItems = result.maxItems;
				}

				mValues.addAll(result.values);
				mCallback.dataLoaded(result.values);
			}
		} else if (state == 0) {// 首次加载失败
			mActivity.findViewById(R.id.load).setVisibility(View.GONE);
			final View reloadView = mActivity.findViewById(R.id.reload);
			reloadView.setVisibility(View.VISIBLE);

			Button btnReload = (Button) reloadView
					.findViewById(R.id.btn_reload);
			// The retry fetches page 1 again and, on success, comes back here as state 2.
			btnReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.findViewById(R.id.load).setVisibility(
							View.VISIBLE);
					reloadView.setVisibility(View.GONE);
					new CommentDataLoaderHandler.FirstBackgroundTask(
							CommentDataLoaderHandler.this).execute();
				}
			});
		} else if (state == -1) { // 加载下一页失败
			// mLoading is left true, so isLoading keeps reporting a load until a retry succeeds;
			// the retry reuses mCallback from the last getNext.
			mCallback.showLoading(false);
			mCallback.showReloading(true);
			View reloadingView = mCallback.getReloadingView();
			Button btnReload = (Button) reloadingView
					.findViewById(R.id.btn_reload);
			btnReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.showLoading(true);
					mCallback.showReloading(false);
					new CommentDataLoaderHandler.BackgroundTask(
							CommentDataLoaderHandler.this).execute(mValues
							.size());
				}
			});

		}
	}

	/**
	 * 每次加载10条信息
	 */
	private class BackgroundTask extends
			AsyncTask<Integer, Void, AbstractDataResult<CommentBean>> {
		private AbstractDataResponseHandler<AbstractDataResult<CommentBean>> mResponseHandler;

		private BackgroundTask(
				AbstractDataResponseHandler<AbstractDataResult<CommentBean>> mResponseHandler) {
			this.mResponseHandler = mResponseHandler;
		}

		@Override
		protected AbstractDataResult<CommentBean> doInBackground(Integer... params) {
			try {
				// Incremented before the request, so once page 1 is loaded the first call here
				// asks for page 2.
				pageNo++;
				List<NameValuePair> mParams = new ArrayList<NameValuePair>();
				mParams.add(new BasicNameValuePair("type", MarketConstants.TYPE_COMMENT_LIST));
				mParams.add(new BasicNameValuePair("softId",String.valueOf(mSoftId)));
				mParams.add(new BasicNameValuePair("pageSize",String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE)));
				mParams.add(new BasicNameValuePair("pageNo",String.valueOf(pageNo)));

				String json = ServerAdapter.invokeServer(mParams, MarketConstants.SERVER_URL + "market");

				// Only the "data" array is read here; a response without it throws, and the task
				// then reports state -1.
				JSONArray mJsonArr = new JSONObject(json).getJSONArray("data");
				final int ARRAY_LENGTH = mJsonArr.length();
				ArrayList<CommentBean> values = new ArrayList<CommentBean>(ARRAY_LENGTH);
				for (int i = 0; i < ARRAY_LENGTH; i++) {
					JSONObject mObj = mJsonArr.getJSONObject(i);
					CommentBean comment = new CommentBean();
					comment.info = mObj.getString("info");
					comment.niceName = mObj.getString("niceName");
					comment.score = mObj.getInt("score");
					comment.time = mObj.getString("time");
					values.add(comment);
				}
				AbstractDataResult<CommentBean> result = new AbstractDataResult<CommentBean>();
				result.values = values;
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				// the page was not loaded, so a retry asks for the same page again
				pageNo--;
			}
			return null;
		}

		@Override
		protected void onPostExecute(AbstractDataResult<CommentBean> result) {
			if (result == null) {
				mResponseHandler.resultAvailable(-1, result);
			} else {
				mResponseHandler.resultAvailable(1, result);
			}
		}
	}
	
	/**
	 * 第一次加载，同时获取总条数
	 */
	private class FirstBackgroundTask extends AsyncTask<Void, Void, AbstractDataResult<CommentBean>> {
		private AbstractDataResponseHandler<AbstractDataResult<CommentBean>> mResponseHandler;

		private FirstBackgroundTask(
				AbstractDataResponseHandler<AbstractDataResult<CommentBean>> mResponseHandler) {
			this.mResponseHandler = mResponseHandler;
		}

		@Override
		protected AbstractDataResult<CommentBean> doInBackground(Void... params) {
			try {
				pageNo = 1;
				List<NameValuePair> mParams = new ArrayList<NameValuePair>();
				mParams.add(new BasicNameValuePair("type", MarketConstants.TYPE_COMMENT_LIST));
				mParams.add(new BasicNameValuePair("softId",String.valueOf(mSoftId)));
				mParams.add(new BasicNameValuePair("pageSize",String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE)));
				mParams.add(new BasicNameValuePair("pageNo",String.valueOf(pageNo)));

				String json = ServerAdapter.invokeServer(mParams, MarketConstants.SERVER_URL + "market");

				JSONObject mJson = new JSONObject(json);
				// A missing "size" or "data" field throws, which leads to a null result and state
				// 0.
				MAX_ITEMS = mJson.getInt("size");

				JSONArray mJsonArr = mJson.getJSONArray("data");
				final int ARRAY_LENGTH = mJsonArr.length();
				ArrayList<CommentBean> values = new ArrayList<CommentBean>(ARRAY_LENGTH);
				for (int i = 0; i < ARRAY_LENGTH; i++) {
					JSONObject mObj = mJsonArr.getJSONObject(i);
					CommentBean comment = new CommentBean();
					comment.info = mObj.getString("info");
					comment.niceName = mObj.getString("niceName");
					comment.score = mObj.getInt("score");
					comment.time = mObj.getString("time");
					values.add(comment);
				}
				AbstractDataResult<CommentBean> result = new AbstractDataResult<CommentBean>();
				result.maxItems = MAX_ITEMS;
				result.values = values;
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(AbstractDataResult<CommentBean> result) {
			if (result == null) {
				mResponseHandler.resultAvailable(0, result);
			} else {
				mResponseHandler.resultAvailable(2, result);
			}
		}
	}

}
