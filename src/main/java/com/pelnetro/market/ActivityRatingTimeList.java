/*
 * Displays paged software entries supplied by a RatingDataLoaderHandler built with the value 3,
 * through the inner PageableAdapter that also listens to list scrolling. Rows show name,
 * developer, a star image picked from avg and, when enabled, an icon from a shared
 * AsyncImageLoader. onStart reloads the icon flags from Config that every getView call reads.
 * Tapping a row takes the entry at that position in the handler's values and opens
 * ActivitySoftwareInfo with the entry's _id under "softId". Each icon view carries its URL as a
 * tag, so an icon that arrives late is applied only where that URL is still shown.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.market.bean.AsyncImageLoader;
import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.bean.SoftwareViewCache;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.RatingDataLoaderHandler;
import com.pelnetro.market.ui.PullToRefreshLayout;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivityRatingTimeList extends Activity {

	/**
	 * Set to this activity in onCreate for use as the image loader's context.
	 */
	private Context context;
	private Config config;

	private boolean isFirstIn = true;
	
	/**
	 * Copied from Config on each onStart, so getView follows the current setting for rows bound
	 * afterwards.
	 */
	private boolean isShowIcon;
	private boolean isSaveIcon;

	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private ListView listView;
	private PullToRefreshLayout ptrl;
	private RatingDataLoaderHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_rating_content);

		context = this;
		config = new Config(this);
	
		ListView listView = (ListView) this.findViewById(R.id.list);

		// The count and average lists construct the same handler with 1 and 2; the rest of this
		// setup is identical.
		handler = new RatingDataLoaderHandler(this, 3);
		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);

		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		// The adapter also receives the list's scroll events through this registration.
		listView.setOnScrollListener(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Indexes the handler's values with the clicked position and sends that entry's
				// _id as the "softId" extra.
				ArrayList<SoftwareBean> data = handler.getValues();
				SoftwareBean curr = data.get(pos);

				Intent intent = new Intent(ActivityRatingTimeList.this,
						ActivitySoftwareInfo.class);
				intent.putExtra("softId", curr._id);
				ActivityRatingTimeList.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		isShowIcon = config.isShowIcon();
		isSaveIcon = config.isSaveIcon();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// No key is handled here: false is returned for every key and super is skipped.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class PageableAdapter extends
			AbstractPageableAdapter<SoftwareBean> {

		/**
		 * Needed by the icon callback to look up, by URL tag, the view that should receive a
		 * loaded image.
		 */
		private ListView listView;

		public PageableAdapter(ListView listView, Context context,
				int loadingViewResourceId, int reloadViewResourceId,
				AbstractDataLoaderHandler<SoftwareBean> handler) {
			super(listView, context, loadingViewResourceId, reloadViewResourceId,
					handler);
			this.listView = listView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			SoftwareViewCache cache;
			// Recycled rows carry their SoftwareViewCache as the tag; only new rows are inflated
			// and get one.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.it_software, parent, false);

				cache = new SoftwareViewCache(row);
				row.setTag(cache);
			} else {
				cache = (SoftwareViewCache) row.getTag();
			}

			final SoftwareBean data = (SoftwareBean) getItem(position);

			TextView txtName = cache.getName();
			TextView txtDevelope = cache.getDevelope();
			ImageView imgAvg = cache.getAvg();


			final ImageView icoImageView = cache.getIcon();
			// When a row is rebound to another entry this tag changes, so a callback for the old
			// URL finds no view and does nothing.
			icoImageView.setTag(data.icon);
			Drawable cachedImage = null;
			if (isShowIcon) {
				cachedImage = imageLoader.loadDrawable(data.icon,
						ActivityRatingTimeList.this.context, isSaveIcon, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								// A miss means no view in the list shows this URL anymore, so the
								// result is dropped.
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									} else {
										imageViewByTag
												.setImageResource(R.drawable.icon_empty);
									}
								}
							}
						});
			}

			// Applied on every bind so stale icons from recycled rows never linger; a non-null
			// drawable from the loader is shown immediately.
			if (cachedImage == null) {
				icoImageView.setImageResource(R.drawable.icon_empty);
			} else {
				icoImageView.setImageDrawable(cachedImage);
			}

			// 将数据封装到row
			txtName.setText(data.name);
			txtDevelope.setText(data.develope);

			// 星级 0-5
			switch (data.avg) {
			case 0:
				imgAvg.setImageResource(R.drawable.rating_0);
				break;
			case 1:
				imgAvg.setImageResource(R.drawable.rating_1);
				break;
			case 2:
				imgAvg.setImageResource(R.drawable.rating_2);
				break;
			case 3:
				imgAvg.setImageResource(R.drawable.rating_3);
				break;
			case 4:
				imgAvg.setImageResource(R.drawable.rating_4);
				break;
			case 5:
				imgAvg.setImageResource(R.drawable.rating_5);
				break;
			// Out-of-range values, such as -1 or 6, show the zero-star image.
			default:
				imgAvg.setImageResource(R.drawable.rating_0);
				break;
			}

			return row;
		}
	}
}
