/*
 * Shows a pageable list of software categories and opens ActivityTypeInfoList for the tapped one.
 * A TypeDataLoaderHandler holds the loaded TypeBean values; the PageableAdapter binds each to an
 * it_type row, and the click listener reads the same list by position. Config's icon settings are
 * copied in onStart and read by getView, which loads icons through one shared AsyncImageLoader.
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
import com.pelnetro.market.bean.TypeBean;
import com.pelnetro.market.bean.TypeViewCache;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.TypeDataLoaderHandler;
import com.pelnetro.market.ui.PullToRefreshLayout;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

/**
 * 按类别看软件列表
 */
public class ActivityTypeSoftList extends Activity {

	private PullToRefreshLayout ptrl;
	private ListView listView;
	private TypeDataLoaderHandler handler;
	private Context context;

	private boolean isShowIcon;
	private boolean isSaveIcon;
	private boolean isFirstIn = true;

	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	private Config config;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_content);
		this.context = this;
		this.config = new Config(this);

		ListView listView = (ListView) findViewById(R.id.list);
		// 装载数据处理函数
		handler = new TypeDataLoaderHandler(this, 1);

		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);
		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				// Position indexes the handler's loaded values directly, so list rows and that
				// list must stay in the same order.
				ArrayList<TypeBean> values = handler.getValues();
				TypeBean bean = values.get(position);
				Intent intent = new Intent(ActivityTypeSoftList.this,
						ActivityTypeInfoList.class);
				intent.putExtra("typeId", bean._id);
				intent.putExtra("name", bean.name);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so a settings change made while this screen was stopped applies
		// to rows bound after returning.
		this.isShowIcon = this.config.isShowIcon();
		this.isSaveIcon = this.config.isSaveIcon();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super reports every key as unhandled, so this screen
		// consumes no key presses.
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class PageableAdapter extends AbstractPageableAdapter<TypeBean> {
		private ListView listView;

		public PageableAdapter(ListView listView, Context context,
				int loadingViewResourceId, int reloadViewResourceId,
				AbstractDataLoaderHandler<TypeBean> handler) {
			super(listView, context, loadingViewResourceId, reloadViewResourceId, handler);
			this.listView = listView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeViewCache textCache = null;
			// Rows are recycled: a row is inflated only when none is offered, and its
			// TypeViewCache is kept as the tag so a reused row skips the view lookups.
			if (convertView == null) {
				LayoutInflater mInflater = ActivityTypeSoftList.this
						.getLayoutInflater();
				convertView = mInflater.inflate(R.layout.it_type, parent, false);
				textCache = new TypeViewCache(convertView);
				convertView.setTag(textCache);
			} else {
				textCache = (TypeViewCache) convertView.getTag();
			}

			final TypeBean typeBean = (TypeBean) getItem(position);
			final TextView txtName = textCache.getName();
			final TextView txtRemark = textCache.getRemark();
			final ImageView imgIcon = textCache.getIcon();
			// The icon view is tagged with this row's URL; when a recycled row is rebound the tag
			// changes, so a late callback for the old URL no longer finds it with findViewWithTag
			// and cannot paint the wrong icon.
			imgIcon.setTag(typeBean.icon);
			Drawable cachedImage = null;
			// With icons off nothing is loaded, cachedImage stays null and the placeholder is
			// shown.
			if (isShowIcon) {
				cachedImage = imageLoader.loadDrawable(typeBean.icon,
						context, isSaveIcon, new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								// Null when no view in the list carries this URL as its tag any
								// more, for example after the row was reused for another category.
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
			// A non-null return is shown at once; otherwise the placeholder stays until the
			// callback, if it fires, supplies the image.
			if (cachedImage == null) {
				imgIcon.setImageResource(R.drawable.icon_empty);
			} else {
				imgIcon.setImageDrawable(cachedImage);
			}

			txtName.setText(typeBean.name);
			txtRemark.setText(typeBean.remark);

			return convertView;
		}
	}
}
