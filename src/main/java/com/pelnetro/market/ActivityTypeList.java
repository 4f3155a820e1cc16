/*
 * Hosts two tabs, one embedding ActivityTypeGameList and one ActivityTypeSoftList, each with an
 * inflated custom indicator, and highlights whichever tab is current. onCreate adds the tabs, then
 * registers itself as the tab-change listener. onTabChanged maps the selected tab's id back to an
 * index for setTab, which swaps the highlight background between the first two indicators.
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

public class ActivityTypeList extends TabActivity implements
		TabHost.OnTabChangeListener {
	private LayoutInflater inflater;
	private TabWidget tw;
	private TabHost mTabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_type_list);
		/** TabHost will have Tabs */
		mTabHost = getTabHost();
		// Ties tab content to this activity's local activity manager, which lets each tab run the
		// activity named in its Intent.
		mTabHost.setup(this.getLocalActivityManager());
		tw = mTabHost.getTabWidget();
		inflater = LayoutInflater.from(this);
		setTab1();
		setTab2();

		// Registered only after both tabs exist. Adding the first tab makes it current and fires
		// the listener, and setTab would then reach for a second indicator that is not there yet.
		mTabHost.setOnTabChangedListener(this);
		// Highlights the first tab directly, since it became current before the listener was set.
		setTab(0, true);
	}

	private void setTab1() {
		View convertView = inflater.inflate(R.layout.tab_indicator, null);
		TextView textView = (TextView) convertView.findViewById(R.id.tab_label);
		textView.setText(getResources().getString(R.string.title_type_game));
		
		Intent intent = new Intent(this, ActivityTypeGameList.class);
		// 设置tabHost的指示
		// The tab id is the localized title string. onTabChanged compares against the same
		// resource, so both places must use the same string.
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(R.string.title_type_game));
		mTabSpec1.setIndicator(convertView);
		mTabSpec1.setContent(intent);
		// 加入tabHost
		mTabHost.addTab(mTabSpec1);
	}

	private void setTab2() {
		View convertView = inflater.inflate(R.layout.tab_indicator, null);
		TextView textView = (TextView) convertView.findViewById(R.id.tab_label);
		textView.setText(getResources().getString(R.string.title_type_soft));

		Intent intent = new Intent(this, ActivityTypeSoftList.class);
		// 设置tabHost的指示
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(R.string.title_type_soft));
		mTabSpec1.setIndicator(convertView);
		mTabSpec1.setContent(intent);
		// 加入tabHost
		mTabHost.addTab(mTabSpec1);
	}

	/**
	 * Builds a third tab, for ActivityTypeResourceList, in the same way as the other two.
	 */
	private void setTab3() {
		View convertView = inflater.inflate(R.layout.tab_indicator, null);
		TextView textView = (TextView) convertView.findViewById(R.id.tab_label);
		textView.setText(getResources().getString(R.string.title_type_resource));
		
		Intent intent = new Intent(this, ActivityTypeResourceList.class);
		// 设置tabHost的指示
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources().getString(R.string.title_type_resource));
		mTabSpec1.setIndicator(convertView);
		mTabSpec1.setContent(intent);
		// 加入tabHost
		mTabHost.addTab(mTabSpec1);
	}

	public void onTabChanged(String tabId) {
		// The comparison ignores case; an id matching neither title leaves the highlight as it is.
		if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.title_type_game))) {
			setTab(0, true);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.title_type_soft))) {
			setTab(1, true);
		}
	}

	// 高亮选中的tab，清除另一个tab的背景
	private void setTab(int id, boolean flag) {
		// Indexes are indicator positions in the TabWidget, in the order the tabs were added; any
		// other id changes nothing.
		switch (id) {
		case 0:
			tw.getChildAt(0).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_header));
			tw.getChildAt(1).setBackgroundDrawable(null);
			break;
		case 1:
			tw.getChildAt(1).setBackgroundDrawable(
					getResources().getDrawable(R.drawable.tab_header));
			tw.getChildAt(0).setBackgroundDrawable(null);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
