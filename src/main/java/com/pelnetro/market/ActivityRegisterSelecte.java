/*
 * Hosts the two registration screens as tabs: the email tab runs ActivityRegisterEmail and the
 * other runs ActivityRegister, each inside this activity. Each tab's tag is the same string
 * resource as its label. onTabChanged maps that tag back to an index, and setTab highlights that
 * index's indicator while clearing the other.
 */
package com.pelnetro.market;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ActivityRegisterSelecte extends TabActivity implements
		TabHost.OnTabChangeListener {

	private TabHost mTabHost;
	private TabWidget tw;
	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_register_selecte);

		mTabHost = getTabHost();
		// The local activity manager is required because each tab's content is an intent that
		// starts an activity.
		mTabHost.setup(getLocalActivityManager());
		tw = mTabHost.getTabWidget();
		inflater = LayoutInflater.from(this);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This call order fixes the indices that setTab relies on: the email tab is child 0 and
		// the other tab is child 1.
		setTab1();
		setTab2();

		// The listener is registered only after both tabs exist, so the first tab's initial
		// selection never reaches onTabChanged and is highlighted by hand below.
		mTabHost.setOnTabChangedListener(this);
		setTab(0, true);
	}

	private void setTab1() {
		View view = inflater.inflate(R.layout.tab_indicator, null);
		((TextView) view.findViewById(R.id.tab_label)).setText(getResources()
				.getString(R.string.email_register));
		Intent intent = new Intent(this, ActivityRegisterEmail.class);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources()
				.getString(R.string.email_register));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	private void setTab2() {
		View view = inflater.inflate(R.layout.tab_indicator, null);
		((TextView) view.findViewById(R.id.tab_label)).setText(getResources()
				.getString(R.string.tel_register));
		Intent intent = new Intent(this, ActivityRegister.class);
		TabHost.TabSpec mTabSpec1 = mTabHost.newTabSpec(getResources()
				.getString(R.string.tel_register));
		mTabSpec1.setIndicator(view);
		mTabSpec1.setContent(intent);
		mTabHost.addTab(mTabSpec1);
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tags are compared case-insensitively against the label strings. Any other tag leaves the
		// current highlight unchanged.
		if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.email_register))) {
			setTab(0, true);
		} else if (tabId.equalsIgnoreCase(getResources().getString(
				R.string.tel_register))) {
			setTab(1, true);
		} 
	}

	/**
	 * Indices follow the TabWidget's children in the order the tabs were added. Any id other than
	 * 0 or 1 changes nothing.
	 */
	private void setTab(int id, boolean flag) {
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

}
