/*
 * Shows one category of software as a paged list and opens the detail screen for a tapped entry.
 * onCreate reads the category id and title from the launching intent and builds a
 * ResourcesInfoDataLoaderHandler for that id. It hands that handler to an inner PageableAdapter,
 * which also listens to scrolling. The adapter's getView fills each row from a SoftwareBean and
 * loads the icon through the shared AsyncImageLoader only when the icon setting is on. The click
 * listener looks the tapped bean up in the same handler's values, so list positions and handler
 * values must stay in the same order.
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
import com.pelnetro.market.page.ResourcesInfoDataLoaderHandler;
import com.pelnetro.market.ui.PullToRefreshLayout;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivityResourcesInfoList extends Activity implements View.OnClickListener {
	private boolean isFirstIn = true;
	private boolean isShowIcon;// 是否显示图标
	private boolean isSaveIcon;// 是否保存图标
	private int typeId;// 类型
	private String name;
	/**
	 * One loader instance is shared by every row this screen's adapter builds.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private Context context;
	private Config config;
	private TextView txtTitle;
	private ImageButton btnBack;
	private ListView listView;
	private ResourcesInfoDataLoaderHandler handler;
	private PullToRefreshLayout ptrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_info_list);
		context = this;
		config = new Config(this);
		// Icon settings are read once here, so a change made in settings takes effect only when
		// this screen is created again.
		isShowIcon = config.isShowIcon();
		isSaveIcon = config.isSaveIcon();

		// A missing typeId extra falls back to 0.
		typeId = getIntent().getIntExtra("typeId", 0);
		name = getIntent().getStringExtra("name");
		txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(name);
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		ListView listView = (ListView) findViewById(R.id.list);

		// The handler keeps the loaded beans, and the click listener below reads them back by row
		// position.
		handler = new ResourcesInfoDataLoaderHandler(this, typeId);
		PageableAdapter adapter = new PageableAdapter(listView, ActivityResourcesInfoList.this, R.layout.loading,
				R.layout.reloading, handler);

		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<SoftwareBean> values = handler.getValues();
				// The position indexes straight into the handler's list; for example, the third
				// row (position 2) opens values.get(2).
				SoftwareBean soft = values.get(position);
				Intent intent = new Intent(ActivityResourcesInfoList.this, ActivitySoftwareInfo.class);
				intent.putExtra("softId", soft._id);
				startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any click here closes the screen.
		finish();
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

		public PageableAdapter(ListView listView, Context context, int loadingViewResourceId,
				int reloadViewResourceId, AbstractDataLoaderHandler<SoftwareBean> handler) {
			super(listView, context, loadingViewResourceId, reloadViewResourceId, handler);
			this.listView = listView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SoftwareViewCache softwareCache;
			if (convertView == null) {
				// Rows are inflated once and then recycled; the view cache stored as the tag is
				// reused for recycled rows, so the child lookups are not repeated.
				convertView = getLayoutInflater().inflate(R.layout.it_software, parent, false);
				softwareCache = new SoftwareViewCache(convertView);
				convertView.setTag(softwareCache);
			} else {
				softwareCache = (SoftwareViewCache) convertView.getTag();
			}
			SoftwareBean bean = (SoftwareBean) getItem(position);

			TextView txtName = softwareCache.getName();
			TextView txtDevelope = softwareCache.getDevelope();
			ImageView imgAvg = softwareCache.getAvg();
			ImageView imgIcon = softwareCache.getIcon();

			// Tagging the icon view with its URL lets the callback find the right view later. If
			// the row has since been recycled for another bean, its tag differs and
			// findViewWithTag does not return it, so a late image is not drawn into the wrong row.
			imgIcon.setTag(bean.icon);

			Drawable cachedImage = null;
			if (isShowIcon) {
				// A non-null return is shown at once below; a null return leaves the placeholder
				// until the callback runs.
				cachedImage = imageLoader.loadDrawable(bean.icon, context, isSaveIcon,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag.setImageDrawable(imageDrawable);
									} else {
										// A failed load (null drawable) shows the empty icon
										// rather than leaving the view as it was.
										imageViewByTag.setImageResource(R.drawable.icon_empty);
									}
								}
							}
						});
			}
			// The placeholder covers both icons switched off and an image not yet available, and
			// it clears any icon left on a recycled row.
			if (cachedImage == null) {
				imgIcon.setImageResource(R.drawable.icon_empty);
			} else {
				imgIcon.setImageDrawable(cachedImage);
			}

			txtName.setText(bean.name);
			txtDevelope.setText(bean.develope);

			// Ratings 0 to 5 pick the matching star image; any other value, such as 7 or -1, falls
			// to the default and shows rating_5.
			switch (bean.avg) {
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
