/*
 * Opens ActivitySoftwareInfo for entries served by the test server and checks the fields, the
 * rating image, the screenshot gallery and the intents its buttons start. open() waits for the
 * load view to go and, for a known entry, for the screenshot load view too. The rating is checked
 * by the drawable resource it was made from. The last test runs in native graphics mode so that
 * bitmaps really encode and decode, which makes the saved icon file a real image.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.market.util.MarketConstants;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void setUp() {
		TestMarket.setUp();
	}

	/** Opens the detail of softId and waits for its data (and, when known, its screenshots). */
	private static Activity open(int softId, boolean known) {
		Intent intent = new Intent().setClassName("com.pelnetro.market", ActivitySoftwareInfo.class.getName());
		Activity a = TestMarket.start(intent.putExtra("softId", softId));
		TestMarket.waitFor(() -> a.findViewById(R.id.load).getVisibility() == View.GONE
				&& (!known || a.findViewById(R.id.photoload).getVisibility() == View.GONE));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int ratingRes(Activity a) {
		// Robolectric records which resource a drawable came from, so the rating is compared by id
		// rather than by pixels.
		return shadowOf(((ImageView) a.findViewById(R.id.tv_avg)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsEntryScreenshotsAndStartsShareCommentAndError() {
		// entry 25: 2 comments (4 and 2, so avg 3), 2 screenshots
		Activity a = open(25, true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.list).getVisibility());
		assertEquals("都市跑酷", text(a, R.id.tv_name));
		assertEquals("版本:2.0.1", text(a, R.id.tv_version));
		assertEquals("2013-04-25", text(a, R.id.tv_time));
		assertTrue(text(a, R.id.tv_size).endsWith("2.9M"));
		assertEquals("21000次下载", text(a, R.id.tv_count));
		assertEquals("2条评论", text(a, R.id.tv_comment));
		assertEquals("在城市屋顶间奔跑跳跃。", text(a, R.id.tv_remark));
		assertEquals(R.drawable.rating_3, ratingRes(a));
		assertEquals(2, ((Gallery) a.findViewById(R.id.gallery)).getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.photo_msg).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_download).getVisibility());

		a.findViewById(R.id.btn_share).performClick();
		// Share goes through a chooser that wraps an ACTION_SEND whose text holds the name and the
		// download link.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String body = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("都市跑酷") && body.contains(MarketConstants.DOWN_URL));

		a.findViewById(R.id.btn_comment).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityCommentList.class.getName(), comments.getComponent().getClassName());
		assertEquals(25, comments.getIntExtra("softId", 0));
		assertEquals("都市跑酷", comments.getStringExtra("name"));
		assertEquals("com.example.runner", comments.getStringExtra("packageName"));

		a.findViewById(R.id.btn_error).performClick();
		Intent error = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityError.class.getName(), error.getComponent().getClassName());
		assertEquals(25, error.getIntExtra("softId", 0));
	}

	@Test
	public void entryWithoutScreenshotsOrCommentsSaysNoScreenshotsAndRatesZero() {
		// entry 18: no screenshots, no comments
		Activity a = open(18, true);
		assertEquals("网络电台FM", text(a, R.id.tv_name));
		assertEquals("0条评论", text(a, R.id.tv_comment));
		assertEquals(R.drawable.rating_0, ratingRes(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.photo_msg).getVisibility());
		assertEquals("暂无截图", text(a, R.id.photo_msg));
		assertNull(((Gallery) a.findViewById(R.id.gallery)).getAdapter());
	}

	@Test
	public void unknownSoftShowsReloadPanelAndReloadAsksAgain() {
		// The server doesn't know entry 99999, so the screenshot wait is skipped.
		Activity a = open(99999, false);
		assertEquals(View.VISIBLE, a.findViewById(R.id.reload).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());

		a.findViewById(R.id.btn_reload).performClick();
		// This is checked right after the click with no waiting, so the switch to the load view
		// has to happen at once.
		assertEquals(View.VISIBLE, a.findViewById(R.id.load).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.reload).getVisibility());
		// The second try fails like the first and brings the reload panel back.
		TestMarket.waitFor(() -> a.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.load).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconSavedOnTheCardDecodesOnTheNextOpen() {
		File icon = new File(MarketConstants.SDCARD + "icon/soft7.png");
		// Deleting the file first makes the first open download and save the icon anew.
		icon.delete();
		open(7, true);
		// The file must be non-empty before the second open, which then finds it on the card.
		TestMarket.waitFor(() -> icon.length() > 0);
		Activity again = open(7, true);
		// The second open still loads the detail while the saved icon is present.
		assertEquals(View.VISIBLE, again.findViewById(R.id.list).getVisibility());
		assertEquals("应用备份大师", text(again, R.id.tv_name));
	}
}
