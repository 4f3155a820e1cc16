/*
 * Loads, page by page, the SoftwareBean entries of one type from the market server, chosen by the
 * typeId sent with every request, and keeps all received entries in mValues. getValues runs the
 * first-page task, which resets the page counter and reads the total into MAX_ITEMS. getNext then
 * runs a next-page task while fewer entries than that total are held. Each task parses the JSON
 * reply off the UI thread and passes a status code to resultAvailable. resultAvailable appends and
 * delivers the entries or, on failure, wires a reload button that reruns the failed task.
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

public class TypeInfoDataLoaderHandler implements AbstractDataLoaderHandler<SoftwareBean>,
        AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> {
    /**
     * Holds every page delivered so far; getNext compares its size with MAX_ITEMS.
     */
    private ArrayList<SoftwareBean> mValues  = new ArrayList<SoftwareBean>();
    /**
     * Set once, from the first result whose maxItems is non-zero.
     */
    private int mMaxItems;
    /**
     * Only a successful result clears it, so a failed next page leaves isLoading true.
     */
    private boolean mLoading;
    /**
     * Stays 0 until a first load succeeds, which blocks every getNext before then.
     */
    private int MAX_ITEMS;
    /**
     * Page of the last request: 1 after a first load, one higher per next-page task, lowered again
     * if that task fails.
     */
    private int pageNo;
    /**
     * Receiver for resultAvailable; each getNext call and each first getValues call replaces it.
     */
    private DataLoadedCallback<SoftwareBean> mCallback;
    private Activity mActivity;
    /**
     * Sent as typeId on every request to pick which type's entries are listed.
     */
    private int mTypeId;

    public TypeInfoDataLoaderHandler(Activity activity,int typeId) {
        mActivity = activity;
        mTypeId = typeId;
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
        // Example: with MAX_ITEMS 40 and 40 held, the list is complete, so no task starts and the
        // callback is not told. The task ignores the size handed to execute and uses pageNo
        // instead.
        if (mValues.size() < MAX_ITEMS) {
            mLoading = true;
            mCallback = callback;
            new BackgroundTask(this).execute(mValues.size());
        }
    }

    @Override
    public void getValues(DataLoadedCallback<SoftwareBean> callback) {
        // An empty list, including after an empty first page, triggers a fresh first-page request;
        // a filled one is delivered straight from memory.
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
     * Called on the UI thread by each task's onPostExecute. It gets 1 or 2 for a loaded next or
     * first page, and -1 or 0 for the matching failure, when result is null.
     */
    @Override
    public void resultAvailable(int flag, AbstractDataResult<SoftwareBean> result) {
        if (flag == 1) {
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 2) {
            // Hides the loading view and shows the list before handing over the first page.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            mActivity.findViewById(R.id.list).setVisibility(View.VISIBLE);
            mLoading = false;
            if (mMaxItems == 0) {
                mMaxItems = result.maxItems;
            }
            mValues.addAll(result.values);
            mCallback.dataLoaded(result.values);
        } else if (flag == 0) {
            // Retrying here goes through FirstBackgroundTask again, so MAX_ITEMS is re-read and
            // pageNo reset.
            mActivity.findViewById(R.id.load).setVisibility(View.GONE);
            final View reloadView = mActivity.findViewById(R.id.reload);
            reloadView.setVisibility(View.VISIBLE);
            Button btnReload = (Button) reloadView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.findViewById(R.id.load).setVisibility(View.VISIBLE);
                    reloadView.setVisibility(View.GONE);
                    new FirstBackgroundTask(TypeInfoDataLoaderHandler.this).execute();
                }
            });
        } else if (flag == -1) {
            // Here the callback owns the loading and reloading views, whereas a first-page failure
            // uses views of the activity.
            mCallback.showLoading(false);
            mCallback.showReloading(true);
            View reloadingView = mCallback.getReloadingView();
            Button btnReload = (Button) reloadingView.findViewById(R.id.btn_reload);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    // Asks for the same page that failed, as the failed task undid its pageNo
                    // increment.
                    new BackgroundTask(TypeInfoDataLoaderHandler.this).execute(mValues.size());
                }
            });
        }
    }
    /**
     * Fetches the next page; it leaves maxItems unset, so mMaxItems keeps the first load's total.
     */
    private class BackgroundTask extends AsyncTask<Integer, Void,AbstractDataResult<SoftwareBean>> {

        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Integer... params) {
            try {
                // Example: after the first page pageNo is 1, so this request asks for page 2.
                pageNo += 1;
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("type", MarketConstants.TYPE_TYPE_INFO_LIST));
                list.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE))); // 每页的记录数
                list.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo))); // 页号
                list.add(new BasicNameValuePair("typeId", String.valueOf(mTypeId)));//键:类别Id
                String str = ServerAdapter.invokeServer(list, MarketConstants.SERVER_URL + "market");
                // Any of these throws and sends the whole page down the failure path: a parse
                // error, a missing data array, or an entry lacking id, name, icon, develope or
                // avg.
                JSONObject jsonObject = new JSONObject(str);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<SoftwareBean> values = new ArrayList<SoftwareBean>(ARRAY_LENGTH);
                SoftwareBean softwareBean;
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject j = jsonArray.getJSONObject(i);
                    softwareBean = new SoftwareBean();
                    softwareBean._id = j.getInt("id");
                    softwareBean.name = j.getString("name");
                    softwareBean.icon = j.getString("icon");
                    softwareBean.develope = j.getString("develope");
                    softwareBean.avg = j.getInt("avg");
                    values.add(softwareBean);
                }
                AbstractDataResult<SoftwareBean> result = new AbstractDataResult<SoftwareBean>();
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
        protected void onPostExecute(AbstractDataResult<SoftwareBean> result) {
            // A null result means the request or parsing threw, which maps to code -1.
            if (result == null) {
                mResponseHandler.resultAvailable(-1, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    /**
     * Fetches page 1 of this type plus the server's total count.
     */
    private class FirstBackgroundTask extends AsyncTask<Void, Void,AbstractDataResult<SoftwareBean>> {

        private AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> mResponseHandler;

        private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<SoftwareBean>> responseHandler) {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<SoftwareBean> doInBackground(Void... params) {
            try {
                // Forced to 1 so a reload after a failed first load begins at the start.
                pageNo = 1;
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("type", MarketConstants.TYPE_TYPE_INFO_LIST));
                list.add(new BasicNameValuePair("pageSize", String.valueOf(MarketConstants.MAX_SIZE_PER_PAGE))); // 每页的记录数
                list.add(new BasicNameValuePair("pageNo", String.valueOf(pageNo))); // 页号
                list.add(new BasicNameValuePair("typeId", String.valueOf(mTypeId)));//键:类别Id
                String str = ServerAdapter.invokeServer(list, MarketConstants.SERVER_URL + "market");
                JSONObject jsonObject = new JSONObject(str);
                // A reply without size fails here, before any entry is parsed.
                MAX_ITEMS = jsonObject.getInt("size");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                final int ARRAY_LENGTH = jsonArray.length();
                final ArrayList<SoftwareBean> values = new ArrayList<SoftwareBean>(ARRAY_LENGTH);
                SoftwareBean softwareBean;
                for (int i = 0; i < ARRAY_LENGTH; i++) {
                    JSONObject j = jsonArray.getJSONObject(i);
                    softwareBean = new SoftwareBean();
                    softwareBean._id = j.getInt("id");
                    softwareBean.name = j.getString("name");
                    softwareBean.icon = j.getString("icon");
                    softwareBean.develope = j.getString("develope");
                    softwareBean.avg = j.getInt("avg");
                    values.add(softwareBean);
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
            // Codes 0 and 2 route to the branches that change the activity's load, list and reload
            // views.
            if (result == null) {
                mResponseHandler.resultAvailable(0, result);
            } else {
                mResponseHandler.resultAvailable(2, result);
            }
        }
    }
}
