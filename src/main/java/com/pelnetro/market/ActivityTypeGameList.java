/*
 * Shows a paged list of categories and opens the item list of whichever category is tapped. A
 * TypeDataLoaderHandler holds the loaded TypeBean values. The private PageableAdapter binds those
 * values to recycled rows, and the click listener reads the same values by position to build the
 * Intent. Icon display and icon caching follow two Config settings, which onStart copies into
 * fields that row binding reads.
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

public class ActivityTypeGameList extends Activity {
	private ListView listView;
	private PullToRefreshLayout ptrl;
	private TypeDataLoaderHandler handler;
	private Config config;
	private boolean isShowIcon; // 是否显示图标
	private boolean isSaveIcon; // 是否缓存图标
	private ActivityTypeGameList context;
	private boolean isFirstIn = true;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_content);
		context = this;
		config = new Config(this);
		listView = (ListView) this.findViewById(R.id.list);
		// The handler is the one source of row data: the adapter pages through it, and onItemClick
		// indexes into its values.
		handler = new TypeDataLoaderHandler(this, 2);
		// 选中item不变色
		listView.setSelector(R.drawable.list_selector_background);
		this.initListViewData();
	}

	private void initListViewData() {
		// 绑定数据
		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter); // 绑定数据适配器
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TypeBean bean = null;
				ArrayList<TypeBean> values = handler.getValues();
				// Relies on list positions matching indexes in the handler's values.
				bean = values.get(position);
				Intent intent = new Intent(ActivityTypeGameList.this,
						ActivityTypeInfoList.class);
				// ActivityTypeInfoList reads these same extra keys, so renaming one means changing
				// both sides.
				intent.putExtra("typeId", bean._id);
				intent.putExtra("name", bean.name);
				ActivityTypeGameList.this.startActivity(intent);
			}
		});
	}

	public void createAdapterData() {
		// 绑定数据
		PageableAdapter adapter = new PageableAdapter(listView, this,
				R.layout.loading, R.layout.reloading, handler);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-read on every start, so a changed setting applies to rows bound after the activity
		// comes back into view; rows already on screen keep their icons.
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
			// Kept so the image callback can search the list for the row whose icon tag matches
			// the loaded image's URL.
			this.listView = listView;
		}

		// 适配器中的方法，必须在AbstractPageableAdapter的基础上重写此方法
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TypeBean typeBean = null;
			TypeViewCache typeCache;
			// Recycles rows: a new row looks up its child views once into a TypeViewCache stored
			// as its tag, and later binds read them back from that tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.it_type,
						parent, false);
				typeCache = new TypeViewCache(convertView);
				convertView.setTag(typeCache);
			} else {
				typeCache = (TypeViewCache) convertView.getTag();
			}
			typeBean = (TypeBean) this.getItem(position);
			TextView txtName = typeCache.getName();
			TextView txtRemark = typeCache.getRemark();
			ImageView imgIcon = typeCache.getIcon();
			System.out.println("imgIcon" + imgIcon);
			// Tagging the icon with its URL lets a late callback find the right row. If the row
			// has been reused for another item, its tag no longer matches and the image is not
			// applied to it.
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
			// A drawable returned at once is shown directly. Otherwise, or when icons are off, the
			// placeholder is set, which also clears any icon left from a recycled row.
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
