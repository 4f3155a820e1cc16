/*
 * Lists software entries for one tab from a handler built with 1 as its second argument, and opens
 * a detail screen for the tapped entry. One SoftwareDataLoaderHandler backs both the inner
 * PageableAdapter and the click listener. onStart refreshes the icon settings that getView reads
 * on each bind. Each icon's tag holds its URL, so an image load that finishes later updates only a
 * row still showing that URL. Any error while opening the detail screen is caught and ignored.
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
import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.bean.SoftwareViewCache;
import com.pelnetro.market.page.AbstractDataLoaderHandler;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.page.SoftwareDataLoaderHandler;
import com.pelnetro.market.ui.PullToRefreshLayout;
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivityNewsTopsList extends Activity {
	/**
	 * One image loader shared by all rows.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private PullToRefreshLayout ptrl;
	private boolean isShowIcon;
	private boolean isSaveIcon;
	/**
	 * Set to true here and not read or changed anywhere in this class.
	 */
	private boolean isFirstIn=true;
	private ActivityNewsTopsList context;
	private Config config;
	private SoftwareDataLoaderHandler handler;
	private ListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_news_content);
		
		context = this;
		config = new Config(this);
		
		 // This local ListView is the one given to the adapter and listeners, and the adapter
		 // keeps its own reference to it for tag lookups.
		 ListView listView = (ListView)this.findViewById(R.id.list);
		// Stored in a field because the click listener reads its values later.
		handler = new SoftwareDataLoaderHandler(this,1);
		PageableAdapter adapter = 
				new PageableAdapter(listView, this, R.layout.loading,  
				R.layout.reloading,   
				handler);
		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// Any exception from the bean lookup or from starting the activity is caught and
            	// ignored, so such a click simply has no effect.
            	try
            	{
            	ArrayList<SoftwareBean> beans = handler.getValues();
            	// Position is used directly as the index into the handler's beans.
            	SoftwareBean bean = beans.get(position);
    			Intent intent = new Intent(ActivityNewsTopsList.this,ActivitySoftwareInfo.class);
    			intent.putExtra("softId", bean._id);
    			startActivity(intent);
            	}
            	catch(Exception e)
            	{
            		
            	}
            	}  
        });
	}
	/**
	 * Stores the ListView so image callbacks can search it by tag once getView has returned.
	 */
	private class PageableAdapter extends AbstractPageableAdapter<SoftwareBean> {
		private ListView listView;
		public PageableAdapter(ListView listView, Context context, int loadingViewResourceId, 
				int reloadViewResourceId,  AbstractDataLoaderHandler<SoftwareBean> handler) {
			super(listView, context, loadingViewResourceId, reloadViewResourceId, handler);
			this.listView = listView;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			SoftwareViewCache cache;
			// Inflates and caches views only for a new row; a recycled row reuses the
			// SoftwareViewCache kept in its tag.
			if (convertView == null) 
			{
				convertView = getLayoutInflater().inflate(R.layout.it_software, parent, false);
				cache = new SoftwareViewCache(convertView);
				convertView.setTag(cache);
			}
			else
			{
				cache = (SoftwareViewCache) convertView.getTag();
			}
			SoftwareBean bean = (SoftwareBean)getItem(position);
			
			
	 
			TextView name = cache.getName();
			TextView develope = cache.getDevelope();
			ImageView avg = cache.getAvg();
			ImageView icon = cache.getIcon();
			// The URL tag links a pending load to this row; rebinding replaces it, so an older
			// callback finds nothing.
			icon.setTag(bean.icon);
			Drawable cacheImage = null;
			if(isShowIcon)
			{
				// The returned drawable, if any, is shown now; otherwise the callback may deliver
				// one later.
				cacheImage = asyncImageLoader.loadDrawable(bean.icon, context,isSaveIcon,new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// Prints every delivered URL to standard output before looking for its
						// row.
						System.out.println("imageUrl地址===："+imageUrl);
						// Tags are compared with equals; null means no row shows this URL any
						// more, so the image is dropped.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							if(imageDrawable != null)
							{
								imageViewByTag.setImageDrawable(imageDrawable);
							}
							else
							{
								// A null drawable from the loader resets the row to the
								// placeholder.
								imageViewByTag.setImageResource(R.drawable.icon_empty);
							}
						}
					}
				});
			}
				// With icons off, or nothing returned at once, the row shows icon_empty until a
				// callback replaces it.
				if(cacheImage == null)
				{
					icon.setImageResource(R.drawable.icon_empty);
				}
				else
				{
					icon.setImageDrawable(cacheImage);
				}
			name.setText(bean.name);
			develope.setText(bean.develope);
			
			// 0 to 5 map to rating_0 to rating_5; any other value, e.g. -2, falls to rating_0.
			switch(bean.avg)
			{
			case 0:
				avg.setImageResource(R.drawable.rating_0);
				break;
			case 1:
				avg.setImageResource(R.drawable.rating_1);
				break;
			case 2:
				avg.setImageResource(R.drawable.rating_2);
				break;
			case 3:
				avg.setImageResource(R.drawable.rating_3);
				break;
			case 4:
				avg.setImageResource(R.drawable.rating_4);
				break;
			case 5:
				avg.setImageResource(R.drawable.rating_5);
				break;
			default :
				avg.setImageResource(R.drawable.rating_0);
				break;
			}
			return convertView;
		}
	}

	
	
	

	
	/**
	 * Runs on each return to this screen, so setting changes affect rows bound afterwards.
	 */
	protected void onStart()
    {
    	super.onStart();
    	isShowIcon = config.isShowIcon();
    	isSaveIcon = config.isSaveIcon();
    }
    /**
     * Returns false for all keys without calling super, so Back and other keys do nothing in this
     * activity.
     */
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        return false;  
    }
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

}
