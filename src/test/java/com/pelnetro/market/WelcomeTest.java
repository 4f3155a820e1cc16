/*
 * A single Robolectric test of the splash screen. It checks the app name, that a typeface is set
 * and the version text. It then advances the main looper's clock by two seconds and expects the
 * activity to have started MainActivity and to be finishing.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	@Before
	public void setUp() {
		TestMarket.setUp();
	}

	@Test
	public void splashShowsNameAndVersionThenStartsMainAfterTwoSeconds() {
		ActivityWelcomePage welcome = Robolectric.buildActivity(ActivityWelcomePage.class).setup().get();
		TextView name = welcome.findViewById(R.id.ac_welcome_1_appName);
		assertEquals(welcome.getString(R.string.app_name), name.getText().toString());
		assertTrue(name.getTypeface() != null);
		assertEquals("版本:v1.0", ((TextView) welcome.findViewById(R.id.ac_welcome_1_appVersion)).getText().toString());

		// idleFor advances the looper's clock, so work posted with a two-second delay runs without
		// a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
