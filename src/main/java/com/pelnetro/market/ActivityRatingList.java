/*
 * Hosts three tabs, each running one of the rating lists (count, average, time) as an embedded
 * activity. onCreate sets up the TabHost with the local activity manager, adds the tabs in that
 * order and registers itself as the tab-change listener. Each tab's tag is the same localized
 * title string shown on its indicator, and onTabChanged maps that tag back to the index 0, 1 or 2.
 * setTab then gives the chosen indicator the tab_header background and clears the other two.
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

/**
 * TabActivity and setBackgroundDrawable are deprecated APIs, so the warnings are suppressed for
 * the class.
 */
@SuppressWarnings("deprecation")
public class ActivityRatingList extends TabActivity implements TabHost.OnTabChangeListener {
	private TabHost mTabHost;
	private LayoutInflater inflater;
	private TabWidget tw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_rating_list);

		mTabHost = getTabHost();

		// Setting up with the local activity manager is needed before adding tabs whose content is
		// an Intent.
		mTabHost.setup(this.getLocalActivityManager());
		tw = mTabHost.getTabWidget();// 获得tabs
		inflater = LayoutInflater.from(this);

		// The order of these calls fixes the TabWidget child indexes 0, 1 and 2 that setTab uses.
		setTab1();
		setTab2();
		setTab3();
		mTabHost.setOnTabChangedListener(this);

		// The listener is registered after the tabs are added, so the first tab's initial
		// selection never reaches onTabChanged; the highlight is applied directly.
		setTab(0, true);
	}

	private void setTab1() {
		View view = inflater.inflate(R.layout.tab_indicator, null);
		TextView txtName= (TextView) view.findViewById(R.id.tab_label);
		txtName.setText(this.getResources().getString(R.string.title_ratting_count));
		
		Intent intent = new Intent(this, ActivityRatingCountList.class);
		// The tag is the localized title string, which onTabChanged compares against to recover
		// the tab index.
		TabHost.TabSpec mTabSpec1 = mTabHost
				.newTabSpec(this.getResources().getString(R.string.title_ratting_count));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);

	}

	private void setTab2() {
		View view = inflater.inflate(R.layout.tab_indicator, null);
		TextView txtName= (TextView) view.findViewById(R.id.tab_label);
		txtName.setText(this.getResources().getString(R.string.title_ratting_avg));
		
		Intent intent = new Intent(this, ActivityRatingAvgList.class);
		TabHost.TabSpec mTabSpec1 = mTabHost
				.newTabSpec(this.getResources().getString(R.string.title_ratting_avg));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);

	}
	private void setTab3() {
		View view = inflater.inflate(R.layout.tab_indicator, null);
		TextView txtName= (TextView) view.findViewById(R.id.tab_label);
		txtName.setText(this.getResources().getString(R.string.title_ratting_time));
		
		Intent intent = new Intent(this, ActivityRatingTimeList.class);
		TabHost.TabSpec mTabSpec1 = mTabHost
				.newTabSpec(this.getResources().getString(R.string.title_ratting_time));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);

	}

	@Override
	public void onTabChanged(String tabId) {
		// Compares the tag with each title, ignoring case; a tag matching none of them leaves the
		// highlight unchanged.
		if (tabId.equalsIgnoreCase(this.getResources().getString(R.string.title_ratting_count))) {
			setTab(0, true);
		} else if (tabId.equalsIgnoreCase(this.getResources().getString(R.string.title_ratting_avg))) {
			setTab(1, true);
		}else if (tabId.equalsIgnoreCase(this.getResources().getString(R.string.title_ratting_time))) {
			setTab(2, true);
		}
	}

	/**
	 * Relies on the three indicators added in onCreate: the chosen one gets tab_header and the
	 * other two lose their background, and any index outside 0 to 2 does nothing.
	 */
	private void setTab(int tabId, boolean onlyChangeBg) {
		switch (tabId) {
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
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns false for every key without calling super, so this activity handles no key itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
