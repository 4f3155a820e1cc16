/*
 * Checks the comment list, the comment dialog and the error report screen against the test server.
 * The tests match its recorded reports as softId|userId|text. The helpers open ActivityCommentList
 * or ActivityError with the extras those screens read, and comments() also waits for the load view
 * to go. Failure cases run inside TestMarket.Unreachable and expect the same failure toast, with
 * the screen left open so the user can send again.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnetro.market.bean.CommentBean;
import com.pelnetro.market.service.DownloadService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentErrorTest {

	@Before
	public void setUp() {
		TestMarket.setUp();
	}

	private static Activity comments(int softId, String pkg) {
		Intent intent = new Intent().setClassName("com.pelnetro.market", ActivityCommentList.class.getName())
				.putExtra("softId", softId).putExtra("name", "soft" + softId).putExtra("userId", 0)
				.putExtra("packageName", pkg);
		Activity a = TestMarket.start(intent);
		TestMarket.waitFor(() -> a.findViewById(R.id.load).getVisibility() == View.GONE);
		return a;
	}

	private static ListAdapter rows(Activity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.list)).getAdapter();
		// Footer views make the ListView wrap its adapter, so unwrapping counts only the comments
		// and not the footer.
		return ad instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) ad).getWrappedAdapter() : ad;
	}

	private static Activity error(int softId, int userId) {
		Intent intent = new Intent().setClassName("com.pelnetro.market", ActivityError.class.getName())
				.putExtra("softId", softId).putExtra("userId", userId);
		return TestMarket.start(intent);
	}

	private static void clickPositive(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted before the test looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void commentsComeTenAPageAndTheRestOnScrollAgainAfterAFailure() throws Exception {
		Activity a = comments(1, "com.example.cleaner");
		assertEquals(View.VISIBLE, a.findViewById(R.id.list).getVisibility());
		// Entry 1's first page holds 10 comments.
		assertEquals(10, rows(a).getCount());
		assertEquals("橙子", ((CommentBean) rows(a).getItem(0)).niceName);

		ListView list = a.findViewById(R.id.list);
		// a row view handed back for reuse shows the comment of its new position
		View reused = rows(a).getView(1, rows(a).getView(0, null, list), list);
		assertEquals(((CommentBean) rows(a).getItem(1)).info, ((TextView) reused.findViewById(R.id.info)).getText().toString());
		try (TestMarket.Unreachable u = new TestMarket.Unreachable()) {
			// Selecting row 9 brings the last row into view, which asks for the next page while
			// the server can't be reached.
			list.setSelection(9);
			TestMarket.waitFor(() -> {
				// Each pass lets 20 ms of main looper time go by, so delayed work posted by the
				// list gets to run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				// Position 10, just after the ten rows, is the footer, and it must now be the
				// reload view.
				return list.getFooterViewsCount() == 1 && list.getAdapter().getView(10, null, list)
						.findViewById(R.id.btn_reload) != null;
			});
		}
		// The failed page added nothing.
		assertEquals(10, rows(a).getCount());
		// the failed page is asked for again
		list.getAdapter().getView(10, null, list).findViewById(R.id.btn_reload).performClick();
		// The retried page brings the two remaining comments, 12 in all.
		TestMarket.waitFor(() -> rows(a).getCount() == 12);
		assertEquals("小明", ((CommentBean) rows(a).getItem(11)).niceName);
	}

	@Test
	public void entryWithoutCommentsShowsMessageAndItsDownloadButtonStartsTheService() {
		Activity a = comments(10, "com.example.rootassist");
		// Entry 10 has no comments, so the message replaces the list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.msg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.list).getVisibility());

		a.findViewById(R.id.btn_download).performClick();
		TestMarket.waitFor(() -> shadowOf(a).peekNextStartedService() != null);
		Intent service = shadowOf(a).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		// The service gets the entry's apk path, its id, and as its name the package name that was
		// passed to the screen.
		assertTrue(service.getStringExtra("path").endsWith("/client/download/10.apk"));
		assertEquals(10, service.getIntExtra("softId", 0));
		assertEquals("com.example.rootassist", service.getStringExtra("name"));
	}

	@Test
	public void commentDialogRefusesNoRatingOrNoTextThenSendsTheComment() {
		Activity a = comments(26, "com.example.shooter");
		a.findViewById(R.id.btn_comment).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText text = dialog.findViewById(R.id.message);
		RatingBar rating = dialog.findViewById(R.id.avg);

		// Text without a rating is refused first, and the dialog stays open.
		text.setText("射击手感很好");
		clickPositive(dialog);
		assertEquals("请选择评分等级", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		rating.setRating(4);
		// Once a rating is set, text of spaces only counts as no text.
		text.setText("  ");
		clickPositive(dialog);
		assertEquals("请输入评论信息", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		text.setText("射击手感很好");
		clickPositive(dialog);
		assertFalse(dialog.isShowing());
		TestMarket.waitFor(a::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		// Reopening the list shows the new comment first, with its rating as its score.
		CommentBean first = (CommentBean) rows(comments(26, "com.example.shooter")).getItem(0);
		assertEquals("射击手感很好", first.info);
		assertEquals(4, first.score);
	}

	@Test
	public void errorReportRefusesNothingChosenThenSendsTheChosenType() {
		Activity a = error(3, 7);
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择或填写错误类型", ShadowToast.getTextOfLatestToast());
		// A refused report leaves no server record for entry 3 and user 7.
		assertFalse(TestMarket.server().errorReports().stream().anyMatch(r -> r.startsWith("3|7|")));

		((RadioButton) a.findViewById(R.id.radio2)).setChecked(true);
		a.findViewById(R.id.btn_submit).performClick();
		TestMarket.waitFor(a::isFinishing);
		assertEquals("报错成功", ShadowToast.getTextOfLatestToast());
		// radio2 sends its own label as the report text.
		assertTrue(TestMarket.server().errorReports().contains("3|7|无法安装"));
	}

	@Test
	public void commentAndReportSayWhenTheServerCannotBeReachedAndTheReportSendsTheEditedText() throws Exception {
		Activity a = comments(26, "com.example.shooter");
		Activity report = error(4, 0);
		((RadioButton) report.findViewById(R.id.radio4)).setChecked(true);
		EditText typed = report.findViewById(R.id.txtError);
		try (TestMarket.Unreachable u = new TestMarket.Unreachable()) {
			a.findViewById(R.id.btn_comment).performClick();
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((RatingBar) dialog.findViewById(R.id.avg)).setRating(3);
			((EditText) dialog.findViewById(R.id.message)).setText("还不错");
			clickPositive(dialog);
			AccountTest.assertFailureShown("提交出错,请稍后再试");
			assertFalse(a.isFinishing());

			typed.setText("下载很慢");
			report.findViewById(R.id.btn_submit).performClick();
			AccountTest.assertFailureShown("提交出错,请稍后再试");
		}
		assertTrue(report.findViewById(R.id.btn_submit).isEnabled());
		typed.setText("下载到一半就停了");
		report.findViewById(R.id.btn_submit).performClick();
		TestMarket.waitFor(report::isFinishing);
		// Only the text in the field at the second click was sent; the text typed before the
		// failure reached no record.
		assertTrue(TestMarket.server().errorReports().contains("4|0|下载到一半就停了"));
		assertFalse(TestMarket.server().errorReports().contains("4|0|下载很慢"));
	}

	@Test
	public void otherErrorTypeNeedsTypedTextAndSendsIt() {
		Activity a = error(3, 0);
		((RadioButton) a.findViewById(R.id.radio4)).setChecked(true);
		EditText typed = a.findViewById(R.id.txtError);
		// Choosing radio4 shows the text field, where the user types an error type of their own.
		assertEquals(View.VISIBLE, typed.getVisibility());
		a.findViewById(R.id.btn_submit).performClick();
		// With radio4 chosen and the field empty, the report counts as nothing chosen.
		assertEquals("请选择或填写错误类型", ShadowToast.getTextOfLatestToast());

		typed.setText("打开就闪退");
		a.findViewById(R.id.btn_submit).performClick();
		TestMarket.waitFor(a::isFinishing);
		assertTrue(TestMarket.server().errorReports().contains("3|0|打开就闪退"));
	}
}
