/*
 * Searches software by a typed name or pinyin and shows the matches as a paged list. Each accepted
 * search builds a new SearchDataLoaderHandler and PageableAdapter and installs them on the list,
 * replacing the previous result. The item click listener reads the current handler field, so it
 * indexes the latest result. The clean button resets the texts and hides both the list and the
 * message view. Icon settings are refreshed in onStart, and the adapter's getView fills rows from
 * SoftwareBean values, loading icons through the shared AsyncImageLoader.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.market.bean.AsyncImageLoader;
import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.bean.SoftwareViewCache;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.SearchDataLoaderHandler;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivitySearch extends Activity implements View.OnClickListener {
	private boolean isShowIcon;// 是否显示图标
	private boolean isSaveIcon;// 是否保存图标
	private Button btnSearch;
	private Button btnClean;
	private EditText txtSearch;
	private TextView txtResult;
	private ListView listView;
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private Config config;
	private SearchDataLoaderHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_search);
		// Config is kept so onStart can read the icon settings again each time the screen becomes
		// visible.
		config = new Config(this);

		listView = (ListView) findViewById(R.id.list);
		listView.setSelector(R.drawable.list_selector_background);
		btnSearch = (Button) findViewById(R.id.btn_search);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		txtResult = (TextView) findViewById(R.id.txtResult);
		btnClean = (Button) findViewById(R.id.btn_clern);

		btnSearch.setOnClickListener(this);
		btnClean.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reading here rather than in onCreate picks up changes made in the settings screen when
		// the user comes back.
		isShowIcon = config.isShowIcon();
		isSaveIcon = config.isSaveIcon();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSearch) {
			// Trimming first means input made only of spaces counts as empty.
			String keyword = txtSearch.getText().toString().trim();
			if (keyword.equals("")) {
				Toast.makeText(this, "请输入软件名称或拼音", Toast.LENGTH_SHORT).show();
			} else if (keyword.length() > 200) {
				Toast.makeText(this, "输入软件名称或拼音太长", Toast.LENGTH_SHORT).show();
			} else {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Flag 0 hides the keyboard with no extra conditions.
				imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
				// Stored in the field so the click listener sees the handler of the newest search.
				handler = new SearchDataLoaderHandler(this, keyword);
				PageableAdapter adapter = new PageableAdapter(listView, this, R.layout.loading, R.layout.reloading,
						handler);
				listView.setAdapter(adapter);
				listView.setOnScrollListener(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The handler field is read when the row is tapped, not when the listener
						// was made, so this is the current search's list.
						ArrayList<SoftwareBean> values = handler.getValues();
						SoftwareBean soft = values.get(position);
						Intent intent = new Intent(ActivitySearch.this, ActivitySoftwareInfo.class);
						intent.putExtra("softId", soft._id);
						startActivity(intent);
					}
				});
			}
		} else if (v == btnClean) {
			txtResult.setText("没有搜索结果");
			txtSearch.setText("");
			// GONE also gives up the list's space, and the result text now shows the no-result
			// message instead.
			listView.setVisibility(View.GONE);
			setMsg(View.GONE);
		}
	}

	/**
	 * Public, like setMsg, so code outside this class can replace the result line with the given
	 * text.
	 */
	public void setResult(String result) {
		txtResult.setText("");
		txtResult.setText(result);
	}

	/**
	 * The code is a View visibility constant such as View.VISIBLE or View.GONE, applied to the msg
	 * view.
	 */
	public void setMsg(int code) {
		findViewById(R.id.msg).setVisibility(code);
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
			// Rows are inflated once and recycled; the view cache kept in the tag is reused for
			// recycled rows.
			if (convertView == null) {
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

			// The icon URL tag lets the async callback find this exact view. A recycled row
			// carries a new tag, so a late image for the old URL is not drawn into it.
			imgIcon.setTag(bean.icon);

			Drawable cachedImage = null;
			if (isShowIcon) {
				// A non-null return is shown at once. Otherwise the placeholder stays until the
				// callback sets either the image or the empty icon.
				cachedImage = imageLoader.loadDrawable(bean.icon, getContext(), isSaveIcon,
						new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl) {
								ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag.setImageDrawable(imageDrawable);
									} else {
										imageViewByTag.setImageResource(R.drawable.icon_empty);
									}
								}
							}
						});
			}
			// The placeholder also covers icons switched off and clears an icon left on a recycled
			// row.
			if (cachedImage == null) {
				imgIcon.setImageResource(R.drawable.icon_empty);
			} else {
				imgIcon.setImageDrawable(cachedImage);
			}

			txtName.setText(bean.name);
			txtDevelope.setText(bean.develope);

			// Ratings 0 to 5 map to their star images; anything else, such as 9 or -1, shows
			// rating_5.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the activity's default key handling and
		// reports every key, back included, as unhandled.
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

}
