/*
 * Lists software entries for one tab from a handler built with 2 as its second argument, binding
 * rows through the inner PageableAdapter and opening a detail screen on tap. The handler is shared
 * by the adapter and the click listener, so taps resolve against the same bean list the rows were
 * drawn from. Icon settings are read from Config in onStart and used by getView on each bind. Icon
 * images arrive through callbacks that locate their row by the URL stored as the icon's tag.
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
import com.pelnetro.market.util.Config;

import java.util.ArrayList;

public class ActivityNewsRecommendList extends Activity {
	/**
	 * Single loader shared by all rows of this list.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	private boolean isShowIcon;
	private boolean isSaveIcon;
	private Context context;
	private Config config;
	private SoftwareDataLoaderHandler handler;
	/**
	 * Assigned in onCreate and passed to the adapter, which keeps its own copy for tag lookups.
	 */
	private ListView listView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_news_content);
		
		context = this;
		config = new Config(this);
		
		 listView = (ListView)this.findViewById(R.id.list);
		// Kept in a field so the click listener can read the loaded beans later.
		handler = new SoftwareDataLoaderHandler(this,2);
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
            	// Uses position as a direct index into the handler's beans and sends that bean's
            	// _id as softId.
            	ArrayList<SoftwareBean> beans = handler.getValues();
            	SoftwareBean bean = beans.get(position);
    			Intent intent = new Intent(ActivityNewsRecommendList.this,ActivitySoftwareInfo.class);
    			intent.putExtra("softId", bean._id);
    			startActivity(intent);
            	}  
        });
	}
	/**
	 * Holds the ListView so an image callback can search it for the row still showing a given URL.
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
			// Only a null convertView is inflated; recycled rows bring their SoftwareViewCache in
			// the tag.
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
			// The URL tag is what ties a later callback to this row; rebinding overwrites it, so
			// stale callbacks miss.
			icon.setTag(bean.icon);
			Drawable cacheImage = null;
			if(isShowIcon)
			{
				// isSaveIcon is handed to the loader unchanged; the callback may run after this
				// method returns.
				cacheImage = asyncImageLoader.loadDrawable(bean.icon, context,isSaveIcon,new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						// Matches by equals on the tag; null means the row was recycled or
						// scrolled off, and the image is not applied.
						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
						if (imageViewByTag != null) {
							if(imageDrawable != null)
							{
								imageViewByTag.setImageDrawable(imageDrawable);
							}
							else
							{
								// A failed or empty load still replaces whatever the row showed
								// with the placeholder.
								imageViewByTag.setImageResource(R.drawable.icon_empty);
							}
						}
					}
				});
			}
				// Shows an immediately returned drawable, otherwise the placeholder until the
				// callback runs.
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
			
			// Values 0 to 5 select rating_0 to rating_5; anything else, such as 6, shows rating_0.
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
	 * Re-reading on every start lets settings changed on another screen apply here without
	 * recreating the activity.
	 */
	protected void onStart()
    {
    	super.onStart();
    	isShowIcon = config.isShowIcon();
    	isSaveIcon = config.isSaveIcon();
    }
    /**
     * Every key is reported unhandled and super is skipped, so this activity responds to none.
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
