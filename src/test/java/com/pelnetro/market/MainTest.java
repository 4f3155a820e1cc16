/*
 * Checks the main screen: its radio buttons switching the five tabs, the Back key asking through
 * DialogExit before the screen ends, and the options menu's login, setting, feedback and about
 * entries, including logout when a user is stored. Each test gets a freshly set up MainActivity.
 * Started activities are captured through Robolectric, and the dialogs are started separately with
 * their results handed back by hand.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.pelnetro.market.bean.User;
import com.pelnetro.market.util.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestMarket.setUp();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void radioButtonsSwitchTheFiveTabs() {
		// The news tab is current from the start.
		assertEquals(ActivityNewsList.class.getName(), TestMarket.tabIntent(main.getTabHost()).getComponent().getClassName());
		int[] buttons = { R.id.tabname_manager, R.id.tabname_classic, R.id.tabname_ranking, R.id.tabname_seach,
				R.id.tabname_quality_goods };
		// Buttons in order manager, classic, ranking, search and quality goods map to tags 4, 1,
		// 2, 3 and 0, and to the screen each of those tabs shows.
		String[] tags = { "4", "1", "2", "3", "0" };
		Class<?>[] screens = { ActivitySystem.class, ActivityTypeList.class, ActivityRatingList.class,
				ActivitySearch.class, ActivityNewsList.class };
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) main.findViewById(buttons[i])).setChecked(true);
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			assertEquals(screens[i].getName(), TestMarket.tabIntent(main.getTabHost()).getComponent().getClassName());
		}
	}

	@Test
	public void backAsksAndOnlyOkEndsTheMainScreen() {
		// Cancel keeps the main screen
		Intent ask = pressBack();
		// The exit dialog runs as its own activity; its result is handed back with receiveResult,
		// since nothing else delivers it here.
		Activity exit = TestMarket.start(ask);
		exit.findViewById(R.id.cancelButton).performClick();
		assertTrue(exit.isFinishing());
		shadowOf(main).receiveResult(ask, shadowOf(exit).getResultCode(), null);
		assertFalse(main.isFinishing());
		// a held-down Back (repeat) asks nothing more
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
		// With a repeat count of 1, the press above returned false, so no dialog was started for
		// it.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		// OK ends it
		ask = pressBack();
		exit = TestMarket.start(ask);
		exit.findViewById(R.id.okButton).performClick();
		// OK sets RESULT_OK, and receiving that finishes the main screen.
		assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(main.isFinishing());
	}

	private Intent pressBack() {
		// A first press is consumed and starts the exit dialog for a result.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DialogExit.class.getName(), ask.getComponent().getClassName());
		return ask;
	}

	@Test
	public void menuOpensLoginSettingFeedbackAndAbout() {
		RoboMenu menu = prepareMenu();
		// With no user logged in, the self entry reads as login and opens the login screen.
		assertEquals("登陆", menu.findItem(R.id.self).getTitle().toString());
		assertEquals(ActivityLogin.class.getName(), select(menu, R.id.self).getComponent().getClassName());
		assertEquals(ActivitySetting.class.getName(), select(menu, R.id.setting).getComponent().getClassName());
		Intent feedback = select(menu, R.id.link);
		Intent about = select(menu, R.id.about);
		Activity dialog = TestMarket.start(feedback);
		assertTrue(dialog instanceof DialogFeedback);
		dialog.findViewById(R.id.dialog_feedback_okbutton).performClick();
		assertTrue(dialog.isFinishing());
		dialog = TestMarket.start(about);
		assertTrue(dialog instanceof DialogAbout);
		dialog.findViewById(R.id.dialog_about_okbutton).performClick();
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void selfAsksThenLogsOutWhenLoggedIn() {
		// A logged-in user is stored through Config before the menu is prepared, so the self entry
		// reads as logout.
		Config config = new Config(main);
		User user = new User();
		user._id = 7;
		user.email = "u7@example.com";
		user.isLogin = true;
		config.putUser(user);
		RoboMenu menu = prepareMenu();
		assertEquals("注销", menu.findItem(R.id.self).getTitle().toString());
		// Choosing the entry starts no activity and changes nothing until the alert's positive
		// button is pressed; the main looper is then idled so the logout lands before the stored
		// user is read.
		main.onOptionsItemSelected(menu.findItem(R.id.self));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(config.getUser().isLogin);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		User after = config.getUser();
		assertFalse(after.isLogin);
		assertEquals(0, after._id);
		assertEquals("", after.email);
		// Preparing the menu again reads the stored user anew, so the title turns back to login.
		main.onPrepareOptionsMenu(menu);
		assertEquals("登陆", menu.findItem(R.id.self).getTitle().toString());
	}

	private RoboMenu prepareMenu() {
		// onCreateOptionsMenu fills the menu and onPrepareOptionsMenu sets the self title from the
		// stored user; select and the tests rely on both having run.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu;
	}

	private Intent select(RoboMenu menu, int id) {
		// Returns null when the item starts no activity.
		main.onOptionsItemSelected(menu.findItem(id));
		return shadowOf(main).getNextStartedActivity();
	}
}
