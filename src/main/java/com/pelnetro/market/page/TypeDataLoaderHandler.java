/*
 * Loads a paged list of TypeBean entries from the market server and keeps every entry received in
 * mValues. getValues starts the first-page task, which also records the server's total in
 * MAX_ITEMS. getNext fetches further pages only while fewer than that total are held. Both tasks
 * parse the JSON reply off the UI thread and report to resultAvailable with a status code.
 * resultAvailable then appends the entries and notifies the stored callback or, on failure, shows
 * a reload button that reruns the same task.
 */
package com.pelnetro.market.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.pelnetro.market.R;
import com.pelnetro.market.bean.TypeBean;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TypeDataLoaderHandler implements AbstractDataLoaderHandler<TypeBean>,
        AbstractDataResponseHandler<AbstractDataResult<TypeBean>> {
    /**
     * Grows by one page per success; its size gates getNext, and getValues returns it whole once
     * it is non-empty.
     */
    private ArrayList<TypeBean> mValues  = new ArrayList<TypeBean>();
    /**
     * Taken from the first result with a non-zero maxItems and never overwritten afterwards.
     */
    private int mMaxItems;
    /**
     * Set only by getNext and cleared only on success, so after a failed next page it stays true
     * until a retry succeeds.
     */
    private boolean mLoading;
    /**
     * Read from the reply's size field on the first load; while it is 0, getNext does nothing.
     */
    private int MAX_ITEMS;
    /**
     * Example: the first load sets it to 1, a next page asks for 2, a failure brings it back to 1,
     * and the retry asks for 2 again.
     */
    private int pageNo;
    /**
     * Replaced by each getNext call and each first getValues call; resultAvailable reports only to
     * the latest one.
     */
    private DataLoadedCallback<TypeBean> mCallback;
    private Activity mActivity;
    private int mFlag;

    public TypeDataLoaderHandler(Activity activity,int flag) {
        mActivity = activity;
        mFlag = flag;
    }

    public ArrayList<TypeBean> getValues() {
        return mValues;
    }

    @Override
    public int getMaxItems() {
        return mMaxItems;
    }

    @Override
    public void getNext(DataLoadedCallback<TypeBean> callback) {
        // Example: with MAX_ITEMS 25 and 20 held, a page is fetched; at 25, or before the first
        // load, nothing starts and the callback is never called. The count passed to execute is
        // not used; the page comes from pageNo.
        if (mValues.size() < MAX_ITEMS) {
            mLoading = true;
            mCallback = callback;
            new BackgroundTask(this).execute(mValues.size());
        }
    }

    @Override
    public void getValues(DataLoadedCallback<TypeBean> callback) {
        // Also refetches if the first page came back empty; otherwise the cached items are
        // delivered at once with no request.
        if (mValues.isEmpty()) {
            mCallback = callback;
            new FirstBackgroundTask(this).execute();
        } else {
            callback.dataLoaded(mValues);
        }
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Runs on the UI thread from onPostExecute. Codes: 1 next page loaded, 2 first page loaded, 0
     * first page failed, -1 next page failed; both failure codes carry a null result that is never
     * read.
     */
    @Override
    public void resultAvailable(int flag, AbstractDataResult<TypeBean> result) {
        if (flag == 1) {
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 2) {
            // The list becomes visible before the entries are handed to the callback.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            mActivity.findViewById(R.id.list).setVisibility(View.VISIBLE);
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 0) {
            // The reload button restarts the first-page task, which resets pageNo to 1.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            final View reloadView = mActivity.findViewById(R.id.reload);
            reloadView.setVisibility(View.VISIBLE);
            Button btnReload = (Button) reloadView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.findViewById(R.id.load).setVisibility(View.VISIBLE);
                    reloadView.setVisibility(View.GONE);
                    new FirstBackgroundTask(TypeDataLoaderHandler.this).execute();
                }
            });
        } else if (flag == -1) {
            // Because the failed task undid its pageNo increment, the retry below requests the
            // same page again.
            mCallback.showLoading(false);
            mCallback.showReloading(true);
            View reloadingView = mCallback.getReloadingView();
            Button btnReload = (Button) reloadingView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    new BackgroundTask(TypeDataLoaderHandler.this).execute(mValues.size());
                }
            });
        }
    }

    /**
     * Its results never set maxItems, leaving the total to the first load.
     */
    private class BackgroundTask extends AsyncTask<Integer, Void,AbstractDataResult<TypeBean>> {

        private AbstractDataResponseHandler<AbstractDataResult<TypeBean>> mResponseHandler;

        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<TypeBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<TypeBean> doInBackground(Integer... params) {
            try {
                // Advanced before the request, so the page after the last loaded one is asked for.
                pageNo += 1;
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                // Flag 3 asks for the resource list with no flag parameter. Any other flag asks for
                // the type list plus the flag.
                if (mFlag == 3) {
                    list.add(new BasicNameValuePair("type", MarketConstants.TYPE_RESOURCES_LIST));
                } else {
                    list.add(new BasicNameValuePair("type", MarketConstants.TYPE_TYPE_LIST));
                    list.add(new BasicNameValuePair("flag", String.valueOf(mFlag)));
                }
                list.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE))); // 每页的记录数
                list.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo))); // 页号
                String str = ServerAdapter.invokeServer(list, MarketConstants.SERVER_URL + "market");
                // Any of these makes the call throw and fails the whole page: a reply that is not
                // JSON, a reply without data, or an entry missing id, name, icon or remark.
                JSONObject jsonObject = new JSONObject(str);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<TypeBean> values = new ArrayList<TypeBean>(ARRAY_LENGTH);
                TypeBean typeBean;
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject j = jsonArray.getJSONObject(i);
                    typeBean = new TypeBean();
                    typeBean._id = j.getInt("id");
                    typeBean.name = j.getString("name");
                    typeBean.icon = j.getString("icon");
                    typeBean.remark = j.getString("remark");
                    values.add(typeBean);
                }
                AbstractDataResult<TypeBean> result = new AbstractDataResult<TypeBean>();
                result.values = values;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // undo the increment so a retry requests the same page
                pageNo -= 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<TypeBean> result) {
            if (result == null) {
                mResponseHandler.resultAvailable(-1, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    /**
     * Fetches page 1 and the total; run by getValues and by the reload button after a failed first
     * load.
     */
    private class FirstBackgroundTask extends AsyncTask<Void, Void,AbstractDataResult<TypeBean>> {

        private AbstractDataResponseHandler<AbstractDataResult<TypeBean>> mResponseHandler;

        private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<TypeBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<TypeBean> doInBackground(Void... params) {
            try {
                pageNo = 1;
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                if (mFlag == 3) {
                    list.add(new BasicNameValuePair("type", MarketConstants.TYPE_RESOURCES_LIST));
                } else {
                    list.add(new BasicNameValuePair("type", MarketConstants.TYPE_TYPE_LIST));
                    list.add(new BasicNameValuePair("flag", String.valueOf(mFlag)));
                }
                list.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE))); // 每页的记录数
                list.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo))); // 页号
                String str = ServerAdapter.invokeServer(list, MarketConstants.SERVER_URL + "market");
                JSONObject jsonObject = new JSONObject(str);
                // Read before the entries, so a reply without size fails the first load.
                MAX_ITEMS = jsonObject.getInt("size");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<TypeBean> values = new ArrayList<TypeBean>(ARRAY_LENGTH);
                TypeBean typeBean;
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject j = jsonArray.getJSONObject(i);
                    typeBean = new TypeBean();
                    typeBean._id = j.getInt("id");
                    typeBean.name = j.getString("name");
                    typeBean.icon = j.getString("icon");
                    typeBean.remark = j.getString("remark");
                    values.add(typeBean);
                }
                AbstractDataResult<TypeBean> result = new AbstractDataResult<TypeBean>();
                result.maxItems = MAX_ITEMS;
                result.values = values;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<TypeBean> result) {
            // Codes 0 and 2 make resultAvailable switch the screen's load, list and reload views.
            if (result == null) {
                mResponseHandler.resultAvailable(0, result);
            } else {
                mResponseHandler.resultAvailable(2, result);
            }
        }
    }
}
