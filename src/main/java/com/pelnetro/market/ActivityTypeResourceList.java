/*
 * Shows the resource categories and opens the matching resource list when one is tapped. A
 * TypeDataLoaderHandler holds the loaded TypeBean values. The private PageableAdapter binds them
 * to recycled rows and also receives scroll events. The click listener reads the tapped value by
 * position to build the Intent, and icon display and caching follow Config settings copied into
 * fields on each start.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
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

public class ActivityTypeResourceList extends Activity {
	private ListView listView;

	private PullToRefreshLayout ptrl;
	private TypeDataLoaderHandler handler;
	private Config config;
	private boolean isShowIcon; // 是否显示图标
	private boolean isSaveIcon; // 是否缓存图标
	private boolean isFirstIn = true;
	private Context context;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_content);
		context = this;
		config = new Config(this);
		ListView listView = (ListView) this.findViewById(R.id.list);
		handler = new TypeDataLoaderHandler(this, 3);
		// 绑定数据
		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);
		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter); // 绑定数据适配器
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				TypeBean bean = null;
				ArrayList<TypeBean> values = handler.getValues();
				// Relies on list positions matching indexes in the handler's values.
				bean = values.get(position);
				Intent intent = new Intent(ActivityTypeResourceList.this,
						ActivityResourcesInfoList.class);
				// The category id and title are passed to ActivityResourcesInfoList under these
				// keys.
				intent.putExtra("typeId", bean._id);
				intent.putExtra("name", bean.name);
				ActivityTypeResourceList.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so rows bound after returning to this screen follow the current
		// settings.
		this.isShowIcon = this.config.isShowIcon();
		this.isSaveIcon = this.config.isSaveIcon();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass, so none of Activity's own
		// key handling runs here and each key is reported as unhandled.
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

		public PageableAdapter(ListView listView,
				Context context, int loadingViewResourceId,
				int reloadViewResourceId,
				AbstractDataLoaderHandler<TypeBean> handler) {
			super(listView, context, loadingViewResourceId,
					reloadViewResourceId, handler);
			// Kept for the icon callback, which searches this list for the view tagged with the
			// loaded URL.
			this.listView = listView;
		}

		// 适配器中的方法，必须在AbstractPageableAdapter的基础上重写此方法
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeBean typeBean = null;
			TypeViewCache cache;
			// New rows have their child views found once and stored in a TypeViewCache tag;
			// recycled rows read them back.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.it_type,
						parent, false);
				cache = new TypeViewCache(convertView);
				convertView.setTag(cache);
			} else {
				cache = (TypeViewCache) convertView.getTag();
			}
			typeBean = (TypeBean) this.getItem(position);
			TextView txtName = cache.getName();
			TextView txtRemark = cache.getRemark();
			ImageView imgIcon = cache.getIcon();
			// Set before loading so a callback for this URL can find this icon, while a row
			// already reused for another item carries another tag and is left alone.
			imgIcon.setTag(typeBean.icon);
			Drawable drawable = null;
			if (isShowIcon) {
				drawable = imageLoader.loadDrawable(typeBean.icon, context,
						isSaveIcon, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(
									android.graphics.drawable.Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								// No view with the tag means the row scrolled away or changed
								// item; a null drawable from a failed load shows the placeholder
								// instead.
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									} else {
										imageViewByTag
												.setImageResource(R.drawable.icon_empty);
									}
								}
							};
						});
			}
			// The placeholder is set whenever no drawable came back at once, including when icons
			// are off, so no recycled row shows a stale icon.
			if (drawable == null)
				imgIcon.setImageResource(R.drawable.icon_empty);
			else
				imgIcon.setImageDrawable(drawable);
			txtName.setText(typeBean.name);
			txtRemark.setText(typeBean.remark);
			return convertView;
		}

	}
}
