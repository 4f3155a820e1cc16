/*
 * Hosts five tabs, each an activity started from an Intent, and switches them from a RadioGroup
 * whose button ids map to the tab tags "0" to "4". The options menu offers login or logout
 * depending on the User read from Config, plus settings, feedback and about screens. Back opens
 * DialogExit for a result, and only RESULT_OK finishes this activity.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.pelnetro.market.bean.User;
import com.pelnetro.market.util.Config;

public class MainActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	private TabHost mTabHost; // 标签窗体

	RadioGroup group;
	RadioButton quality_goods, classic, ranking, seach, manager;

	private Config config;
	private User user;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_main);
		this.config = new Config(MainActivity.this);

		mTabHost = getTabHost();

		// Tags are the strings "0" to "4" in add order; onCheckedChanged selects by these tags, so
		// a new tab needs both a tag here and a case there.
		mTabHost.addTab(mTabHost
				.newTabSpec("0")
				.setIndicator("精品")
				.setContent(
						new Intent(MainActivity.this, ActivityNewsList.class))); // 添加一个TAB页，参数一为这个TAB的标记名称，参数二为显示的文字标签，参数三为这个TAB要显示的控件或是activity
		mTabHost.addTab(mTabHost
				.newTabSpec("1")
				.setIndicator("分类")
				.setContent(
						new Intent(MainActivity.this, ActivityTypeList.class))); // 添加一个TAB页
		mTabHost.addTab(mTabHost
				.newTabSpec("2")
				.setIndicator("排行")
				.setContent(
						new Intent(MainActivity.this, ActivityRatingList.class))); // 添加一个TAB页
		mTabHost.addTab(mTabHost.newTabSpec("3").setIndicator("搜索").setContent(
				new Intent(MainActivity.this, ActivitySearch.class))); // 添加一个TAB页
		mTabHost.addTab(mTabHost.newTabSpec("4").setIndicator("管理").setContent(
				new Intent(MainActivity.this, ActivitySystem.class))); // 添加一个TAB页

		group = (RadioGroup) findViewById(R.id.radio_group);
		group.setOnCheckedChangeListener(this);
		quality_goods = (RadioButton) findViewById(R.id.tabname_quality_goods);
		classic = (RadioButton) findViewById(R.id.tabname_classic);
		ranking = (RadioButton) findViewById(R.id.tabname_ranking);
		seach = (RadioButton) findViewById(R.id.tabname_seach);
		manager = (RadioButton) findViewById(R.id.tabname_manager);

		mTabHost.setCurrentTab(0);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.tabname_quality_goods:
			mTabHost.setCurrentTabByTag("0");
			break;
		case R.id.tabname_classic:
			mTabHost.setCurrentTabByTag("1");
			break;
		case R.id.tabname_ranking:
			mTabHost.setCurrentTabByTag("2");
			break;
		case R.id.tabname_seach:
			mTabHost.setCurrentTabByTag("3");
			break;
		case R.id.tabname_manager:
			mTabHost.setCurrentTabByTag("4");
			break;
		// An id outside the five buttons leaves the current tab unchanged.
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 按menu键时触发该方法.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.self);
		// The user is reloaded each time the menu is about to show, and this field is what
		// onOptionsItemSelected reads, so the login or logout action matches the title just
		// displayed.
		this.user = this.config.getUser();
		if (!this.user.isLogin) {
			item.setIcon(R.drawable.ic_menu_login);
			item.setTitle("登陆");
		} else {
			item.setIcon(R.drawable.ic_menu_logout);
			item.setTitle("注销");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 菜单选中事件.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The base result is ignored; every selection, including an unknown id, returns true.
		super.onOptionsItemSelected(menuItem);
		switch (menuItem.getItemId()) {
		case R.id.self:
			if (!this.user.isLogin) {
				// 当前未登陆, 打开登陆页面
				Intent intent = new Intent(MainActivity.this, ActivityLogin.class);
				startActivity(intent);
			} else {
				// 当前已登陆, 注销当前用户
				logout();
			}
			break;
		case R.id.setting:
			Intent intent = new Intent(MainActivity.this, ActivitySetting.class);
			startActivity(intent);
			break;
		case R.id.link:
			intent = new Intent(MainActivity.this, DialogFeedback.class);
			startActivity(intent);
			break;
		case R.id.about:
			intent = new Intent(MainActivity.this, DialogAbout.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	private void logout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("你想退出退出掌游乐园软件市场吗？");
		builder.setTitle("确认退出");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logout blanks the stored identity fields and writes the user back through
				// Config, so isLogin is false the next time the menu is prepared.
				dialog.dismiss();
				user.email = "";
				user._id = 0;
				user.isLogin = false;
				user.loginName = "";
				user.niceName = "";
				config.putUser(user);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// 判断是否点击的是Back
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			result = true;
			dialog();
		}
		return result;
	}

	private void dialog() {
		Intent intent = new Intent(MainActivity.this, DialogExit.class);// 打开退出确认对话框
		// Request code 3 is not checked in onActivityResult, which reacts to the result code
		// alone.
		startActivityForResult(intent, 3);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DialogExit sends RESULT_OK only from its ok button; its cancel button and a Back press
		// there leave this activity open.
		if (resultCode == Activity.RESULT_OK) finish();
	};

}
