/*
 * Shows one paged list of software entries inside a tab and opens a detail screen for the tapped
 * entry. onCreate builds a SoftwareDataLoaderHandler and hands it to the inner PageableAdapter,
 * which serves as both the list's adapter and its scroll listener. The click listener reads beans
 * back from that same handler, so list positions must line up with the handler's values. onStart
 * copies the icon settings from Config into fields that getView reads on every bind, and getView
 * starts icon loads whose callbacks find their row again by its tag.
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

public class ActivityNewsHotList extends Activity {
	/**
	 * One loader for the whole screen, used by every row that getView binds.
	 */
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Refreshed from Config in onStart; while false, no icon is requested and every row shows the
	 * placeholder.
	 */
	private boolean isShowIcon;
	private boolean isSaveIcon;
	private Context context;
	private SoftwareDataLoaderHandler handler;
	private Config config;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_news_content);
		context = this;
		config = new Config(this);
		ListView listView = (ListView) findViewById(R.id.list);
		// The same handler feeds the adapter and is read again on click, so both work from one
		// list of beans.
		handler = new SoftwareDataLoaderHandler(this,3);
		PageableAdapter adapter = 
				new PageableAdapter(listView, this, R.layout.loading, 
						R.layout.reloading,   
				handler);
		listView.setSelector(R.drawable.list_selector_background);
		listView.setAdapter(adapter);
		// The adapter is registered for scroll events as well as binding, so one object receives
		// both.
		listView.setOnScrollListener(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{  
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
            	// position indexes the handler's values directly, so row order must equal bean
            	// order; the bean's _id goes to the detail screen as the softId extra.
            	ArrayList<SoftwareBean> beans = handler.getValues();
            	SoftwareBean bean = beans.get(position);
    			Intent intent = new Intent(ActivityNewsHotList.this,ActivitySoftwareInfo.class);
    			intent.putExtra("softId", bean._id);
    			startActivity(intent);
            	}  
        });
	}
	
    
    /**
     * Keeps its own ListView reference because image callbacks must look rows up by tag after
     * getView has returned.
     */
    private class PageableAdapter extends AbstractPageableAdapter<SoftwareBean> {
    	private ListView listView;
        public PageableAdapter(ListView view, Context context, int loadingViewResourceId, 
                int reloadViewResourceId,  AbstractDataLoaderHandler<SoftwareBean> handler) {
            super(view, context, loadingViewResourceId, reloadViewResourceId, handler);
            listView = view;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
    		SoftwareViewCache cache;
    		// Holder pattern: a new row is inflated once and its SoftwareViewCache stored as the
    		// tag; a recycled row reuses that cache instead of finding its views again.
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
    		// Tagging the icon with the bean's URL comes before the load; when a recycled row is
    		// rebound its tag is replaced here, so a late callback for the old URL no longer finds
    		// it.
    		icon.setTag(bean.icon);
    		Drawable cacheImage = null;
    		if(isShowIcon)
    		{
    			cacheImage = asyncImageLoader.loadDrawable(bean.icon, context,isSaveIcon,new AsyncImageLoader.ImageCallback() {
    				@Override
    				public void imageLoaded(Drawable imageDrawable,
    						String imageUrl) {
    						// findViewWithTag compares tags with equals, so only a row still
    						// tagged with this URL is updated; if that row has scrolled away or
    						// been rebound, null comes back and the image is dropped.
    						ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
    						if (imageViewByTag != null) {
    							if(imageDrawable != null)
    							{
    								imageViewByTag.setImageDrawable(imageDrawable);
    							}
    							else
    							{
    								imageViewByTag.setImageResource(R.drawable.icon_empty);
    							}
    						}
    				}
    			});
    		}
    		// A drawable returned at once is shown now; null, or icons switched off, leaves the
    		// placeholder until a callback replaces it.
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
    		
    		// Ratings 0 to 5 pick the matching image; any other value, e.g. -1 or 7, falls to
    		// default and shows rating_0.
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
     * Runs each time the screen is about to show, so a changed setting applies to rows bound
     * afterwards; rows already on screen keep their icons until rebound.
     */
    protected void onStart()
    {
    	super.onStart();
    	isShowIcon = config.isShowIcon();
    	isSaveIcon = config.isSaveIcon();
    }
    /**
     * Returns false for every key without calling super, so this activity takes no action on any
     * key, Back included.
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
