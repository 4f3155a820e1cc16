/*
 * Lists the items of the category chosen on the previous screen and opens the detail screen of a
 * tapped item. The category id and title come from the launching Intent. The id is handed to a
 * TypeInfoDataLoaderHandler that holds the loaded SoftwareBean values. The private PageableAdapter
 * binds those values to recycled rows showing name, developer, icon and rating image. Icon
 * settings are read from Config once, in onCreate.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.market.bean.AsyncImageLoader;
import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.bean.SoftwareViewCache;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.TypeInfoDataLoaderHandler;
import com.pelnetro.market.ui.PullToRefreshLayout;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivityTypeInfoList extends Activity implements View.OnClickListener {
	private ListView listView;
	private PullToRefreshLayout ptrl;
	private TypeInfoDataLoaderHandler handler;
	private Config config;
	private boolean isShowIcon; // 是否显示图标
	private boolean isSaveIcon; // 是否缓存图标
	private ImageButton btnBack;
	private TextView txtTitle;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private Context context;
	private boolean isFirstIn = true;
	private String name;
	private int typeId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_info_list);
		context = this;
		config = new Config(this);
		// Read only here, so a settings change takes effect the next time this activity is
		// created.
		isShowIcon = config.isShowIcon();
		isSaveIcon = config.isSaveIcon();
		Intent intent = getIntent();
		// Falls back to 0 when the launching Intent carries no typeId extra, and the handler is
		// then built with 0.
		typeId = intent.getIntExtra("typeId", 0);
		name = intent.getStringExtra("name");
		txtTitle = (TextView) this.findViewById(R.id.title);
		txtTitle.setText(name);
		btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		listView = (ListView) this.findViewById(R.id.list);
		handler = new TypeInfoDataLoaderHandler(this, typeId);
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
				SoftwareBean bean = null;
				ArrayList<SoftwareBean> values = handler.getValues();
				// Relies on list positions matching indexes in the handler's values.
				bean = values.get(position);
				Intent intent = new Intent(ActivityTypeInfoList.this,
						ActivitySoftwareInfo.class);
				// The detail screen receives only the item id, under this key.
				intent.putExtra("softId", bean._id);
				ActivityTypeInfoList.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only btnBack registers this listener, so any click here means back and finishes the
		// activity.
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class PageableAdapter extends AbstractPageableAdapter<SoftwareBean> {

		private ListView listView;

		public PageableAdapter(ListView listView,
				Context context, int loadingViewResourceId,
				int reloadViewResourceId,
				AbstractDataLoaderHandler<SoftwareBean> handler) {
			super(listView, context, loadingViewResourceId,
					reloadViewResourceId, handler);
			// Kept so the icon callback can find, by tag, the row still showing the loaded URL.
			this.listView = listView;
		}

		// 适配器中的方法，必须在AbstractPageableAdapter的基础上重写此方法
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SoftwareBean softwareBean = null;
			SoftwareViewCache softwareCache;
			// Rows are recycled: a SoftwareViewCache holding the child views is stored in the tag
			// when a row is first inflated and read back on reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.it_software,
						parent, false);
				softwareCache = new SoftwareViewCache(convertView);
				convertView.setTag(softwareCache);
			} else {
				softwareCache = (SoftwareViewCache) convertView.getTag();
			}
			softwareBean = (SoftwareBean) this.getItem(position);
			TextView txtName = softwareCache.getName();
			TextView txtDevelope = softwareCache.getDevelope();
			ImageView imgAvg = softwareCache.getAvg();
			ImageView imgIcon = softwareCache.getIcon();
			// The URL tag ties the icon view to its current item. When a callback arrives after
			// the row was reused for another item, findViewWithTag no longer reaches it, so the
			// image lands only where it still belongs.
			imgIcon.setTag(softwareBean.icon);
			Drawable drawable = null;
			if (isShowIcon) {
				drawable = imageLoader.loadDrawable(softwareBean.icon, context,
						isSaveIcon, new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(
									android.graphics.drawable.Drawable imageDrawable,
									String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView
										.findViewWithTag(imageUrl);
								// A row scrolled away or reused matches no view and is skipped; a
								// failed load gives a null drawable and the placeholder.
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
			// Every bind sets some image, so a recycled row never keeps the previous item's icon;
			// the placeholder covers both icons turned off and an image not yet loaded.
			if (drawable == null)
				imgIcon.setImageResource(R.drawable.icon_empty);
			else
				imgIcon.setImageDrawable(drawable);
			txtName.setText(softwareBean.name);
			txtDevelope.setText(softwareBean.develope);
			// Maps the average to one of six rating images, for example avg 3 selects rating_3;
			// any value outside 0 to 5, such as 7 or -1, shows rating_5.
			switch (softwareBean.avg) {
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
			default:
				imgAvg.setImageResource(R.drawable.rating_5);
				break;
			}
			return convertView;
		}

	}
}
