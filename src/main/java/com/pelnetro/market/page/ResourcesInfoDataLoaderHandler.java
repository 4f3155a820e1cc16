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

public class ResourcesInfoDataLoaderHandler implements AbstractDataLoaderHandler<SoftwareBean>,
		AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> {
    /**
     * The target for page results; each getValues or getNext call that starts a fetch replaces it,
     * so a page always goes to the most recent caller.
     */
    private DataLoadedCallback<SoftwareBean> mCallback;
    private ArrayList<SoftwareBean> mValues = new ArrayList<>();
    private int mMaxItems;
    private boolean mLoading;
    private Activity mActivity;
    /**
     * The page last requested. The first-page task sets it to 1, each later fetch adds one on the
     * worker thread, and a failed later fetch takes the one back.
     */
    private int pageNo;
    /**
     * The total item count, read from the first response's "size" field on the worker thread. It
     * stays 0 until a first page arrives, and while it is 0 the size check in getNext blocks every
     * later-page fetch.
     */
    private int MAX_ITEMS;
    /**
     * Sent with every request as "resId", so all pages come from the same resource.
     */
    private int mResId;

    public ResourcesInfoDataLoaderHandler(Activity activity, int resId) {
        mActivity = activity;
        mResId = resId;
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
        // For example, with a total of 45 and pages of 20 items, fetches start with 20 and with 40
        // items held, and stop once all 45 are in mValues.
        if (mValues.size() < MAX_ITEMS) {
            mLoading = true;
            mCallback = callback;
            new BackgroundTask(this).execute(mValues.size());
        }
    }

    @Override
    public void getValues(DataLoadedCallback<SoftwareBean> callback) {
        // A cached list is handed back whole rather than fetched again. A network call happens
        // only while the list is empty.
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

    @Override
    public void resultAvailable(int status, AbstractDataResult<SoftwareBean> result) {
        // Status 1 means a later page arrived. It is appended without touching the activity's
        // views, which are already showing the list.
        if (status == 1) {
            mLoading = false;
            // Only the first total received is kept. Later-page results are built without setting
            // maxItems, so this guard keeps them from changing the stored total.
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            // The callback gets only the new page, while mValues holds every item received so far.
            mCallback.dataLoaded(result.values);
        } else if (status == 2) {
            // Status 2 means the first page arrived, so the loading view is hidden and the list is
            // shown before the items are delivered.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            mActivity.findViewById(R.id.list).setVisibility(View.VISIBLE);
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (status == 0) {
            // Status 0 means the first page failed. The reload panel's button hides the panel
            // again and restarts the first-page task. setOnClickListener replaces any earlier
            // listener, so repeated failures don't stack handlers.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            final View reloadView = mActivity.findViewById(R.id.reload);
            reloadView.setVisibility(View.VISIBLE);
            Button btnReload = (Button) reloadView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mActivity.findViewById(R.id.load).setVisibility(View.VISIBLE);
                    reloadView.setVisibility(View.GONE);
                    new FirstBackgroundTask(ResourcesInfoDataLoaderHandler.this).execute();
                }
            });
        } else if (status == -1) {
            // Status -1 means a later page failed. mLoading stays true, so isLoading keeps
            // reporting a load in progress until a retry delivers a page.
            mCallback.showLoading(false);
            mCallback.showReloading(true);
            View reloadingView = mCallback.getReloadingView();
            Button btnReload = (Button) reloadingView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    // The retry runs a new task, because an AsyncTask instance can be executed
                    // only once.
                    new BackgroundTask(ResourcesInfoDataLoaderHandler.this).execute(mValues.size());
                }
            });
        }
    }

    private class BackgroundTask extends AsyncTask<Integer, Void, AbstractDataResult<SoftwareBean>> {
        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Integer... params) {
            try {
                // For example, after the first page pageNo is 1, so this requests page 2. If it
                // fails, the catch sets it back to 1, and the retry asks for page 2 again.
                pageNo++;
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("type", MarketConstants.TYPE_RESOURCES_INFO_LIST));
                parameters.add(new BasicNameValuePair("pageSize", MarketConstants.MAX_SIZE_PER_PAGE + ""));
                parameters.add(new BasicNameValuePair("pageNo", pageNo + ""));
                parameters.add(new BasicNameValuePair("resId", mResId + ""));
                String resp = ServerAdapter.invokeServer(parameters, MarketConstants.SERVER_URL + "market");
                JSONObject json = new JSONObject(resp);
                JSONArray array = json.getJSONArray("data");
                int length = array.length();
                ArrayList<SoftwareBean> values = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    // getInt and getString throw on a missing or mistyped field, so one bad item
                    // makes the whole page count as failed.
                    JSONObject e = array.getJSONObject(i);
                    SoftwareBean model = new SoftwareBean();
                    model._id = e.getInt("id");
                    model.name = e.getString("name");
                    model.icon = e.getString("icon");
                    model.develope = e.getString("develope");
                    model.avg = e.getInt("avg");
                    values.add(model);
                }
                AbstractDataResult<SoftwareBean> result = new AbstractDataResult<SoftwareBean>();
                result.values = values;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // The page was not loaded, so a retry asks for the same page again
                pageNo--;
            }
            return null;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<SoftwareBean> result) {
            // A null result means the request or parsing threw. The status reported here is -1 for
            // failure or 1 for success.
            if (result == null) {
                mResponseHandler.resultAvailable(-1, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    private class FirstBackgroundTask extends AsyncTask<Void, Void, AbstractDataResult<SoftwareBean>> {
        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Void... params) {
            try {
                // Resetting to 1 makes a reload after a failed first attempt start again from the
                // first page.
                pageNo = 1;
                List<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("type", MarketConstants.TYPE_RESOURCES_INFO_LIST));
                parameters.add(new BasicNameValuePair("pageSize", MarketConstants.MAX_SIZE_PER_PAGE + ""));
                parameters.add(new BasicNameValuePair("pageNo", pageNo + ""));
                parameters.add(new BasicNameValuePair("resId", mResId + ""));
                String resp = ServerAdapter.invokeServer(parameters, MarketConstants.SERVER_URL + "market");
                JSONObject json = new JSONObject(resp);
                // The total is read only in this task, so it reflects the server's count at the
                // time of the first page.
                MAX_ITEMS = json.getInt("size");
                JSONArray array = json.getJSONArray("data");
                int length = array.length();
                ArrayList<SoftwareBean> values = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    JSONObject e = array.getJSONObject(i);
                    SoftwareBean model = new SoftwareBean();
                    model._id = e.getInt("id");
                    model.name = e.getString("name");
                    model.icon = e.getString("icon");
                    model.develope = e.getString("develope");
                    model.avg = e.getInt("avg");
                    values.add(model);
                }
                AbstractDataResult<SoftwareBean> result = new AbstractDataResult<SoftwareBean>();
                result.maxItems = MAX_ITEMS;
                result.values = values;
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<SoftwareBean> result) {
            // Statuses 0 and 2 tell resultAvailable that this was the first page, so it swaps the
            // activity's load and reload or list views.
            if (result == null) {
                mResponseHandler.resultAvailable(0, result);
            } else {
                mResponseHandler.resultAvailable(2, result);
            }
        }
    }

}
