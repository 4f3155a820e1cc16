/*
 * Loads a paged software list from the market server and passes it to a list through a
 * DataLoadedCallback; the int given to the constructor goes with every request as the "flag"
 * parameter. getValues either fetches page 1 or returns items already held, and getNext fetches
 * further pages while fewer items are held than the server total. Each request runs in an
 * AsyncTask whose onPostExecute calls resultAvailable on this object with a status code. That
 * method adds arriving pages to mValues, switches the load and list views, or sets a reload button
 * after a failure. pageNo and MAX_ITEMS are shared between the tasks and this object.
 */
package com.pelnetro.market.page;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.pelnetro.market.R;
import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.util.ServerAdapter;
import com.pelnetro.market.util.MarketConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tasks get this as their response handler, so every result comes back through resultAvailable on
 * the UI thread.
 */
public class SoftwareDataLoaderHandler implements AbstractDataLoaderHandler<SoftwareBean>,
        AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> {
    private Activity mActivity;
    /**
     * All items received, in page order; getValues() hands out this list itself rather than a
     * copy.
     */
    private ArrayList<SoftwareBean> mValues = new ArrayList<>();
    /**
     * True from the start of a next-page request until a page arrives; a failed request leaves it
     * true.
     */
    private boolean mLoading;
    /**
     * First nonzero total taken from a result; later results do not change it.
     */
    private int mMaxItems;
    /**
     * Most recent callback passed in; results, reloads and footer changes all go to it.
     */
    private DataLoadedCallback<SoftwareBean> mCallback;
    /**
     * Sent unchanged as the "flag" request parameter on every page.
     */
    private int mFlag;
    /**
     * Page last requested, counting from 1: reset to 1 by the first task and raised before each
     * next-page request.
     */
    private int pageNo;
    /**
     * Server total from page 1; while it is 0, getNext sends nothing.
     */
    private int MAX_ITEMS;

    public SoftwareDataLoaderHandler(Activity activity, int flag) {

        mActivity = activity;
        mFlag = flag;
    }

    public ArrayList<SoftwareBean> getValues() {

        return mValues;
    }

    @Override
    public int getMaxItems() {

        return mMaxItems;
    }

    @Override
    public void getNext(DataLoadedCallback<SoftwareBean> callback) {

        int size = mValues.size();
        // With a total of 30 and 20 items held a request starts; at 30 held the call returns
        // without touching the callback.
        if (size < MAX_ITEMS) {
            mLoading = true;
            mCallback = callback;
            // The size argument reaches the task, but the page requested is taken from pageNo.
            new BackgroundTask(this).execute(size);
        }
    }

    @Override
    public void getValues(DataLoadedCallback<SoftwareBean> callback) {

        // Unlike the search loader, the loading and list views are not switched here; only the
        // result handler changes them.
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

    private class FirstBackgroundTask extends AsyncTask<Void, Void, AbstractDataResult<SoftwareBean>> {
        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Void... voids) {

            // Runs off the UI thread; a network, JSON or missing-key error is caught, result stays
            // null, and onPostExecute reports status 0.
            AbstractDataResult<SoftwareBean> result = null;
            try {
                pageNo = 1;
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", MarketConstants.TYPE_NEWS_LIST));
                params.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE)));
                params.add(new BasicNameValuePair("flag", String.valueOf(mFlag)));
                params.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                String json = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
                JSONObject jsonObject = new JSONObject(json);
                // Total count for the flag; getNext stops once mValues reaches it.
                MAX_ITEMS = jsonObject.getInt("size");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<SoftwareBean> values = new ArrayList<>(ARRAY_LENGTH);
                // One element without id, name, icon, develope or avg throws, and the whole page
                // is discarded.
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    SoftwareBean bean = new SoftwareBean();
                    bean._id = jsonObject1.getInt("id");
                    bean.name = jsonObject1.getString("name");
                    bean.icon = jsonObject1.getString("icon");
                    bean.develope = jsonObject1.getString("develope");
                    bean.avg = jsonObject1.getInt("avg");
                    values.add(bean);
                }
                result = new AbstractDataResult<>();
                result.maxItems = MAX_ITEMS;
                result.values = values;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<SoftwareBean> result) {

            // 0 means page 1 failed, 2 that it arrived.
            if (result == null) {
                mResponseHandler.resultAvailable(0, result);
            } else {
                mResponseHandler.resultAvailable(2, result);
            }
        }
    }

    private class BackgroundTask extends AsyncTask<Integer, Void, AbstractDataResult<SoftwareBean>> {
        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Integer... integers) {

            // Same parsing as page 1, but size is not read, so result.maxItems is left unset.
            AbstractDataResult<SoftwareBean> result = null;
            try {
                pageNo++;
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("type", MarketConstants.TYPE_NEWS_LIST));
                params.add(new BasicNameValuePair("flag", String.valueOf(mFlag)));
                params.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE)));
                params.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo)));
                String json = ServerAdapter.invokeServer(params, MarketConstants.SERVER_URL + "market");
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<SoftwareBean> values = new ArrayList<>(ARRAY_LENGTH);
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    SoftwareBean bean = new SoftwareBean();
                    bean._id = jsonObject1.getInt("id");
                    bean.name = jsonObject1.getString("name");
                    bean.icon = jsonObject1.getString("icon");
                    bean.develope = jsonObject1.getString("develope");
                    bean.avg = jsonObject1.getInt("avg");
                    values.add(bean);
                }
                result = new AbstractDataResult<>();
                result.values = values;
            } catch (Exception e) {
                e.printStackTrace();
                // step back so a retry requests the same page again
                pageNo--;
            }
            return result;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<SoftwareBean> result) {

            // -1 means a next page failed, 1 that it arrived.
            if (result == null) {
                mResponseHandler.resultAvailable(-1, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    @Override
    public void resultAvailable(int flag, AbstractDataResult<SoftwareBean> result) {

        // Status codes: 1 next page, 2 first page, 0 first page failed, -1 next page failed; other
        // values are ignored.
        if (flag == 1) {
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            // mValues is updated before the callback, which receives just the new page.
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 2) {
            // First page: the loading view is hidden and the list shown, even when the server
            // returned no items.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            mActivity.findViewById(R.id.list).setVisibility(View.VISIBLE);
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 0) {
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            // Page 1 failed: the reload view replaces the loading view.
            final View reloadView = mActivity.findViewById(R.id.reload);
            reloadView.setVisibility(View.VISIBLE);
            Button btnReload = (Button) reloadView.findViewById(R.id.btn_reload);
            // Setting the listener replaces any earlier one, so repeated failures do not stack
            // retries.
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mActivity.findViewById(R.id.load).setVisibility(View.VISIBLE);
                    reloadView.setVisibility(View.GONE);
                    // The retry is a new first-page task: pageNo returns to 1 and the total is
                    // read again.
                    new FirstBackgroundTask(SoftwareDataLoaderHandler.this).execute();
                }
            });
        } else if (flag == -1) {
            // A failed next page switches the list's own footer from loading to reload; items
            // already shown stay.
            mCallback.showLoading(false);
            mCallback.showReloading(true);
            View view = mCallback.getReloadingView();
            Button btnReload = (Button) view.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    // Because pageNo was stepped back on failure, the same page is requested
                    // again.
                    new BackgroundTask(SoftwareDataLoaderHandler.this).execute(mValues.size());
                }
            });
        }
    }
}
