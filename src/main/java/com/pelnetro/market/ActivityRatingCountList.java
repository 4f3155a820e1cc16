/*
 * Lists software entries page by page from a RatingDataLoaderHandler created with the value 1,
 * showing each entry's name, developer, star image and optional icon. The inner PageableAdapter
 * wraps that handler and is registered as both adapter and scroll listener of the list. A row tap
 * takes the entry at the same position in handler.getValues() and starts ActivitySoftwareInfo with
 * its _id as "softId". Icon settings are copied from Config in onStart, and the icon callback
 * finds its row by the URL stored as the icon view's tag.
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

public class ActivityRatingCountList extends Activity {

	/**
	 * Assigned this activity in onCreate; getView passes it to AsyncImageLoader.loadDrawable.
	 */
	private Context context;
	private Config config;

	private boolean isFirstIn = true;
	
	/**
	 * Refreshed from Config on each onStart; getView reads both flags on every bind.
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

		// The time and average lists pass 3 and 2 here; otherwise their onCreate matches this one.
		handler = new RatingDataLoaderHandler(this, 1);
		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);

		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		// Registering the adapter for scroll events gives AbstractPageableAdapter the scroll
		// position of the list.
		listView.setOnScrollListener(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Position maps straight onto the handler's loaded values, so the clicked row
				// opens the entry at that index.
				ArrayList<SoftwareBean> data = handler.getValues();
				SoftwareBean curr = data.get(pos);

				Intent intent = new Intent(ActivityRatingCountList.this,
						ActivitySoftwareInfo.class);
				intent.putExtra("softId", curr._id);
				ActivityRatingCountList.this.startActivity(intent);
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
		// Every key is reported as not handled and super is not called.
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
		 * Held so the image callback can search this list for a view tagged with the loaded URL.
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
			// Inflates a row only when nothing is recycled, caching its child views in a
			// SoftwareViewCache kept as the row's tag.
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
			// A recycled row gets a new URL tag here, so a load started for its old entry no
			// longer finds it and is ignored.
			icoImageView.setTag(data.icon);
			Drawable cachedImage = null;
			if (isShowIcon) {
				cachedImage = imageLoader.loadDrawable(data.icon, ActivityRatingCountList.this.context,
						isSaveIcon, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								// Null when no view in the list carries that URL any longer, for
								// example after the row was reused.
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									} else {
										// A load that produced no drawable falls back to the empty
										// icon.
										imageViewByTag
												.setImageResource(R.drawable.icon_empty);
									}
								}
							}
						});
			}

			// Null either because icons are turned off or because the image is still loading; both
			// show the placeholder.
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
			// Values outside 0 to 5, such as 7, fall back to the zero-star image.
			default:
				imgAvg.setImageResource(R.drawable.rating_0);
				break;
			}

			return row;
		}
	}
}
