/*
 * Drives the login screen and the two registration screens under Robolectric against the test
 * server from TestMarket. Results are read from the latest toast and dialog and from the user
 * saved in Config. The helpers build each activity fresh, fill its fields and click without
 * waiting, and the tests then wait for the activity to finish or a toast to appear. post() talks
 * to the server directly to set up an account outside the app, and each test instance uses a new
 * name so its registrations don't collide with earlier ones.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.pelnetro.market.bean.User;
import com.pelnetro.market.util.Config;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final String name = "u" + System.nanoTime();

	@Before
	public void setUp() {
		TestMarket.setUp();
	}

	@Test
	public void loginSendsMd5OfPasswordAndSavesTheUser() throws Exception {
		// %032x keeps leading zeros, giving the same 32 hex characters as
		// MarketUtils.getMD5String.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("pw_1".getBytes(StandardCharsets.UTF_8))));
		// Registers directly with the hashed password, then logs in the same way to read the id
		// the server gave. The app login below types the plain password, so a matching user shows
		// that the app sends the MD5.
		post("type=2&loginName=" + name + "&password=" + md5 + "&niceName=n&email=" + name + "@example.com");
		int id = new JSONObject(post("type=1&loginName=" + name + "&password=" + md5)).getJSONObject("data").getInt("id");
		Activity login = login(name, "pw_1");
		TestMarket.waitFor(login::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		User user = new Config(login).getUser();
		assertTrue(user.isLogin);
		assertEquals(id, user._id);
		assertEquals(name + "@example.com", user.email);
		assertEquals("n", user.niceName);
	}

	@Test
	public void loginAndRegisterSayWhenTheServerCannotBeReached() throws Exception {
		try (TestMarket.Unreachable u = new TestMarket.Unreachable()) {
			login(name, "pw");
			assertFailureShown("登录出错,请稍后再试");
			Activity reg = TestMarket.start(tab(1));
			fill(reg, name, "nk", "pw", "pw", name + "@example.com");
			agree(reg);
			reg.findViewById(R.id.btn_ok).performClick();
			assertFailureShown("注册出错,请稍后再试");
			Activity byEmail = TestMarket.start(tab(0));
			fill(byEmail, name, "nk", "pw", "pw", name + "@example.com");
			((CheckBox) byEmail.findViewById(R.id.chAgree)).setChecked(true);
			// The email screen is submitted with the box just checked and no dialog confirmed,
			// unlike what agree() does for the other screen.
			byEmail.findViewById(R.id.btn_ok).performClick();
			assertFailureShown("注册出错,请稍后再试");
			assertFalse(byEmail.isFinishing());
		}
	}

	/** The progress dialog goes and the failure is told. */
	static void assertFailureShown(String message) {
		// getLatestDialog must not be null here, because the progress dialog has to have been
		// shown before the test can wait for it to close.
		TestMarket.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsTheServersMessage() {
		login("", "x");
		assertEquals("请输入电子邮箱或帐号", ShadowToast.getTextOfLatestToast());
		login(name, "");
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		// No dialog at all means that neither empty field led to a request.
		assertNull(ShadowDialog.getLatestDialog());
		Activity login = login(name, "x");
		// The server's own message reaches the toast, and nothing is saved as logged in.
		TestMarket.waitFor(() -> "用户名不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(new Config(login).getUser().isLogin);
	}

	@Test
	public void registerTabsThenRegisterLoginAndTakenName() {
		// Tab 0 is the email registration screen and tab 1 is the plain one.
		assertEquals(ActivityRegisterEmail.class.getName(), tab(0).getComponent().getClassName());
		Intent intent = tab(1);
		assertEquals(ActivityRegister.class.getName(), intent.getComponent().getClassName());
		Activity reg = TestMarket.start(intent);
		fill(reg, name, "小明_1", "pw_1", "pw_1", name + "@mail.example.com");
		agree(reg);
		reg.findViewById(R.id.btn_ok).performClick();
		TestMarket.waitFor(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		Activity again = TestMarket.start(intent);
		// Uses the same login name with a different email, so the refusal is for the name.
		fill(again, name, "n", "pw", "pw", "x" + name + "@example.com");
		agree(again);
		again.findViewById(R.id.btn_ok).performClick();
		TestMarket.waitFor(() -> "用户名已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		Activity login = login(name, "pw_1");
		TestMarket.waitFor(login::isFinishing);
		assertTrue(new Config(login).getUser().isLogin);
	}

	@Test
	public void registerRefusesEachBadField() {
		Activity reg = Robolectric.buildActivity(ActivityRegister.class).setup().get();
		// Each row fixes the fault of the row before and breaks the next check, so the rows follow
		// the order of the checks: empty name, password characters, password match, login name
		// characters, nickname characters, email, then the agreement.
		String[][] cases = { // name, nick, pw1, pw2, email, message
				{ "", "n", "pw", "pw", "a@b.cn", "请输入登录名" },
				{ "ab", "n", "p w!", "p w!", "a@b.cn", "密码中不能包含特殊字符" },
				{ "ab", "n", "pw1", "pw2", "a@b.cn", "两次密码输入不一致" },
				{ "a_b", "n", "pw", "pw", "a@b.cn", "登录名只能为数字和字母" },
				{ "ab", "n!k", "pw", "pw", "a@b.cn", "昵称不能包含特殊字符" },
				{ "ab", "nk", "pw", "pw", "a@b", "请输入正确的邮箱" },
				{ "ab", "nk", "pw", "pw", "a@b.cn", "同意协议之后才能注册" } };
		for (String[] c : cases) {
			fill(reg, c[0], c[1], c[2], c[3], c[4]);
			assertEquals(c[5], toastOf(reg));
		}
		// Nothing passed all the checks, so no progress dialog was ever made.
		assertNull(ShadowDialog.getLatestDialog());
		((CheckBox) reg.findViewById(R.id.chAgree)).setChecked(true);
		// Checking the box alone leaves OK disabled and opens the agreement dialog; agree() is
		// what confirms it.
		assertFalse(reg.findViewById(R.id.btn_ok).isEnabled());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void registerByEmailRefusesBadEmailThenRegisters() {
		Activity reg = TestMarket.start(tab(0));
		fill(reg, name, "nk", "pw_2", "pw_2", "bad@");
		String badEmail = toastOf(reg);
		// The bad-email toast is compared with the fixed text the screen shows, then kept so it
		// can be told apart from the success toast.
		assertEquals("\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u786e\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7", badEmail);
		assertNull(ShadowDialog.getLatestDialog());
		((EditText) reg.findViewById(R.id.txtEmail)).setText(name + "@example.org");
		((CheckBox) reg.findViewById(R.id.chAgree)).setChecked(true);
		reg.findViewById(R.id.btn_ok).performClick();
		TestMarket.waitFor(reg::isFinishing);
		assertEquals("\u6ce8\u951f\u65a4\u62f7\u6652\u951f\ufffd", ShadowToast.getTextOfLatestToast());
		assertNotEquals(badEmail, ShadowToast.getTextOfLatestToast());
		Activity login = login(name, "pw_2");
		TestMarket.waitFor(login::isFinishing);
		assertTrue(new Config(login).getUser().isLogin);
	}

	private static Intent tab(int index) {
		// A new ActivityRegisterSelecte is built on each call, so the chosen tab doesn't depend on
		// earlier calls.
		TabHost tabs = Robolectric.buildActivity(ActivityRegisterSelecte.class).setup().get().getTabHost();
		tabs.setCurrentTab(index);
		return TestMarket.tabIntent(tabs);
	}

	private static void fill(Activity a, String name, String nick, String pw1, String pw2, String email) {
		((EditText) a.findViewById(R.id.txtLoginName)).setText(name);
		((EditText) a.findViewById(R.id.txtNiceName)).setText(nick);
		((EditText) a.findViewById(R.id.txtPassword1)).setText(pw1);
		((EditText) a.findViewById(R.id.txtPassword2)).setText(pw2);
		((EditText) a.findViewById(R.id.txtEmail)).setText(email);
	}

	private static void agree(Activity reg) {
		((CheckBox) reg.findViewById(R.id.chAgree)).setChecked(true);
		// Confirming the agreement dialog and then running the main looper's queued work is what
		// enables OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reg.findViewById(R.id.btn_ok).isEnabled());
	}

	private static String toastOf(Activity a) {
		// Resetting first means a click that shows no toast returns null rather than the previous
		// message.
		ShadowToast.reset();
		a.findViewById(R.id.btn_ok).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Returns right after the click, so callers wait for the activity to finish or for the toast.
	 */
	private static Activity login(String name, String password) {
		Activity login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.txtLoginName)).setText(name);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	private static String post(String form) throws Exception {
		// Bypasses the app and posts the form straight to the server's server/market path;
		// setDoOutput makes HttpURLConnection send a POST.
		HttpURLConnection c = (HttpURLConnection) new URL(TestMarket.server().baseUrl() + "server/market").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
