/*
 * Hosts three child list screens as tabs and marks the selected one by giving its indicator the
 * tab_header background. onCreate prepares the TabHost, adds the tabs in a fixed order, then
 * registers itself as the change listener. onTabChanged maps a tab id back to a position, and
 * setTab repaints all three indicators. Each tab's id is its localized title string, and that
 * string is how ids are matched later.
 */
package com.pelnetro.market;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ActivityNewsList extends TabActivity implements TabHost.OnTabChangeListener {

	private TabWidget tw;
	private TabHost mTabHost;
	private LayoutInflater inflater;

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_news_list);

		mTabHost = this.getTabHost();

		// The local activity manager must be attached before adding tabs whose content is an
		// Intent, because it starts and keeps each child activity.
		mTabHost.setup(this.getLocalActivityManager());

		tw = mTabHost.getTabWidget();

		inflater = LayoutInflater.from(ActivityNewsList.this);

		// The add order fixes the TabWidget child indexes that setTab relies on: tops 0, recommend
		// 1, hot 2.
		setTab1();
		setTab2();
		setTab3();

		// The listener is attached only after the tabs exist, so the initial selection made while
		// adding does not reach onTabChanged.
		mTabHost.setOnTabChangedListener(this);

		// Paints the first tab's highlight directly, since no change callback fired for it.
		setTab(0, true);
	}

	private void setTab1() {
		View tab = inflater.inflate(R.layout.tab_indicator, null);
		TextView tab_label = (TextView) tab.findViewById(R.id.tab_label);
		tab_label.setText(getResources().getString(R.string.title_news_tops));

		Intent intent = new Intent(ActivityNewsList.this, ActivityNewsTopsList.class);
		// The id is the same title string shown on the label; onTabChanged compares against it.
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				R.string.title_news_tops));
		mTabSpec1.setIndicator(tab);
		mTabSpec1.setContent(intent);

		mTabHost.addTab(mTabSpec1);
	}

	private void setTab2() {
		View tab = inflater.inflate(R.layout.tab_indicator, null);
		TextView tab_label = (TextView) tab.findViewById(R.id.tab_label);
		tab_label.setText(getResources().getString(R.string.title_news_recommend));

		Intent intent = new Intent(ActivityNewsList.this, ActivityNewsRecommendList.class);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				R.string.title_news_recommend));
		mTabSpec1.setIndicator(tab);
		mTabSpec1.setContent(intent);

		mTabHost.addTab(mTabSpec1);
	}

	private void setTab3() {
		View tab = inflater.inflate(R.layout.tab_indicator, null);
		TextView tab_label = (TextView) tab.findViewById(R.id.tab_label);
		tab_label.setText(getResources().getString(R.string.title_news_hot));

		Intent intent = new Intent(ActivityNewsList.this, ActivityNewsHotList.class);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(
				R.string.title_news_hot));
		mTabSpec1.setIndicator(tab);
		mTabSpec1.setContent(intent);

		mTabHost.addTab(mTabSpec1);

	}

	public void onTabChanged(String tabId) {

			// Case-insensitive match against the three title strings; an id matching none of them
			// leaves the highlight unchanged.
			if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.title_news_tops))) {
			setTab(0, true);
		} 
			else if (tabId.equalsIgnoreCase(getResources().getString(
					R.string.title_news_recommend))) {
			setTab(1, true);
		}
		else if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.title_news_hot))) {
		setTab(2, true);
	}
	}

	/**
	 * Sets tab_header on the chosen indicator and clears the other two; it needs all three
	 * children present, and an index outside 0 to 2 changes nothing.
	 */
	private void setTab(int tabIndex, boolean isReverse) {
		switch (tabIndex) {
		case 0:
			tw.getChildAt(0).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_header));
			tw.getChildAt(1).setBackgroundDrawable(null);
			tw.getChildAt(2).setBackgroundDrawable(null);
			break;
		case 1:
			tw.getChildAt(1).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_header));
			tw.getChildAt(0).setBackgroundDrawable(null);
			tw.getChildAt(2).setBackgroundDrawable(null);
			break;
		case 2:
			tw.getChildAt(2).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_header));
			tw.getChildAt(1).setBackgroundDrawable(null);
			tw.getChildAt(0).setBackgroundDrawable(null);
			break;
		}
	}
	
	/**
	 * Returns false for every key without calling super, so this activity itself acts on none of
	 * them.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        return false;  
    }
	protected void onDestroy() {
    	super.onDestroy();
    }

}
