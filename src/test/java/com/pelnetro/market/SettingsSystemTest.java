/*
 * Robolectric tests of the settings and installed-apps screens. Each test builds ActivitySetting
 * or ActivitySystem with setup(), drives it through clicks, and checks the effect through Config,
 * the app's DBAdapter, the files under MarketConstants.SDCARD or the list adapter. setUp runs
 * TestMarket.setUp before every test, so the market.server property and mounted storage are in
 * place first. Work the app finishes later is awaited with TestMarket.waitFor. install, position
 * and row add test packages to the package manager and find their rows in the list, whose items
 * are the app's bean ApplicationInfo.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.util.Config;
import com.pelnetro.market.util.MarketApplication;
import com.pelnetro.market.util.MarketConstants;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsSystemTest {

	@Before
	public void setUp() {
		TestMarket.setUp();
	}

	@Test
	public void switchesChangeWhatConfigReads() {
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		Config config = new Config(setting);
		String[] keys = { "isShowIcon", "isSaveIcon", "isSaveCut" };
		// reads[i] is the Config getter for keys[i], so the two arrays must stay in the same
		// order.
		BooleanSupplier[] reads = { config::isShowIcon, config::isSaveIcon, config::isSaveCut };
		for (int i = 0; i < keys.length; i++) {
			CheckBoxPreference pref = (CheckBoxPreference) setting.findPreference(keys[i]);
			// Two clicks per switch test both directions and leave the switch at its starting
			// value.
			for (int click = 0; click < 2; click++) {
				boolean before = reads[i].getAsBoolean();
				pref.performClick(setting.getPreferenceScreen());
				assertEquals(keys[i], !before, reads[i].getAsBoolean());
				// This ties Config to the checkbox state itself, not only to the fact that it
				// changed.
				assertEquals(keys[i], pref.isChecked(), reads[i].getAsBoolean());
			}
		}
		((CheckBoxPreference) setting.findPreference("isShowIcon")).performClick(setting.getPreferenceScreen());
		assertFalse(config.isShowIcon());
		setting.finish();
		// A new activity must show the stored value, so the switch state outlives the activity,
		// and the old Config still reads false.
		ActivitySetting reopened = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		assertFalse(((CheckBoxPreference) reopened.findPreference("isShowIcon")).isChecked());
		assertFalse(config.isShowIcon());
	}

	@Test
	public void cleanDataEmptiesDownloadsIconsAndSoft() throws Exception {
		// The row goes in through the app's own DBAdapter, so cleanData must empty that same
		// database.
		DBAdapter db = ((MarketApplication) RuntimeEnvironment.getApplication()).getDBAdapter();
		ContentValues row = new ContentValues();
		row.put("softId", 1);
		row.put("name", "x");
		db.insert("download", null, row);
		File[] dirs = { new File(MarketConstants.SDCARD + "icon/"), new File(MarketConstants.SDCARD + "soft/") };
		for (File dir : dirs) {
			dir.mkdirs();
			assertTrue(new File(dir, "a.png").createNewFile());
		}
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		setting.findPreference("cleanData").performClick(setting.getPreferenceScreen());
		// cleanData asks for confirmation first, and the clean-up starts only from the positive
		// button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The test treats the app's completion toast as the sign that the clean-up is done before
		// it checks the table and folders.
		TestMarket.waitFor(() -> "清理完毕".equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor c = db.rawQuery("select count(*) from download", null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
		for (File dir : dirs) {
			// The folders must still exist but be empty: if they were deleted, dir.list() would
			// give null and the test would fail with an exception.
			assertEquals(dir.toString(), 0, dir.list().length);
		}
	}

	@Test
	public void managerListsUserAppsAndDropsTheUninstalledOne() {
		// Both are user apps with flags 0. b's row is checked in detail and then uninstalled, and
		// a must stay listed.
		String a = install("A", 0), b = install("B", 0);
		ActivitySystem system = Robolectric.buildActivity(ActivitySystem.class).setup().get();
		ListView list = system.findViewById(R.id.list);
		TestMarket.waitFor(() -> list.getVisibility() == View.VISIBLE);
		View rowB = row(list, b);
		assertEquals("App B", ((TextView) rowB.findViewById(R.id.name)).getText().toString());
		assertEquals("版本：2.B", ((TextView) rowB.findViewById(R.id.version)).getText().toString());
		assertNotNull(((ImageView) rowB.findViewById(R.id.icon)).getDrawable());
		int count = list.getAdapter().getCount();

		// The button only asks for the uninstall by starting an ACTION_DELETE intent for
		// package:<name>. The row goes away only after the broadcast below.
		rowB.findViewById(R.id.btn_uninstall).performClick();
		Intent ask = shadowOf(system).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, ask.getAction());
		assertEquals("package:" + b, ask.getDataString());
		// The test sends PACKAGE_REMOVED itself and idles the looper so the app's receiver runs.
		system.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + b)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count - 1, list.getAdapter().getCount());
		assertEquals(-1, position(list, b));
		assertTrue(position(list, a) >= 0);
	}

	@Test
	public void managerLeavesOutItselfAndSystemAppsButNotUpdatedOnes() {
		// S carries only FLAG_SYSTEM and must be hidden. U also carries FLAG_UPDATED_SYSTEM_APP
		// and must be listed, like the user app N.
		String sys = install("S", ApplicationInfo.FLAG_SYSTEM);
		String updated = install("U", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
		String user = install("N", 0);
		ActivitySystem system = Robolectric.buildActivity(ActivitySystem.class).setup().get();
		ListView list = system.findViewById(R.id.list);
		TestMarket.waitFor(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(-1, position(list, sys));
		assertEquals(-1, position(list, system.getPackageName()));
		assertTrue(position(list, updated) >= 0);
		assertTrue(position(list, user) >= 0);
	}

	/**
	 * Registers a package with Robolectric's package manager. For example, install("B", 0) gives
	 * package org.example.appb, versionName 2.B and label App B, which are the values the row
	 * assertions expect.
	 */
	private static String install(String name, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = "org.example.app" + name.toLowerCase();
		info.versionName = "2." + name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.nonLocalizedLabel = "App " + name;
		info.applicationInfo.flags = flags;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info.packageName;
	}

	/**
	 * Linear search by package name over the adapter's items. It gives -1 when the package is
	 * absent.
	 */
	private static int position(ListView list, String packageName) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (packageName.equals(((com.pelnetro.market.bean.ApplicationInfo) adapter.getItem(i)).packageName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Fails the test when the package is not listed, then builds a new row view for it without a
	 * recycled view.
	 */
	private static View row(ListView list, String packageName) {
		int i = position(list, packageName);
		assertFalse(i < 0);
		return list.getAdapter().getView(i, null, list);
	}
}
