/*
 * Drives the download flow end to end under Robolectric. A detail page's buttons start
 * DownloadService intents, and the tests capture each intent and run it themselves with run. After
 * each step they check the download table, the files on the card and the posted notifications.
 * Helpers share the application, its NotificationManager and the DBAdapter fetched before each
 * test. A captured intent needs run because, under Robolectric, starting a service only records
 * the intent. The tests cover start, pause, continue, completion with its install prompt, delete,
 * cancel, resuming from bytes already held, and clearing rows by package install.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.service.AlarmReceiver;
import com.pelnetro.market.service.DownloadReceiver;
import com.pelnetro.market.service.DownloadService;
import com.pelnetro.market.util.MarketApplication;
import com.pelnetro.market.util.MarketConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import market.MarketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private Context app;
	private NotificationManager nm;
	private DBAdapter db;

	@Before
	public void setUp() {
		TestMarket.setUp();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		db = ((MarketApplication) app).getDBAdapter();
	}

	/**
	 * Path where a package's downloaded file is expected on the card; it is named by package, not
	 * by softId.
	 */
	private static File apk(String pkg) {
		return new File(MarketConstants.SDCARD + "soft/" + pkg + ".apk");
	}

	/**
	 * Rebuilds the exact bytes served for a softId, one index at a time from
	 * MarketServer.fileByte, with the length MarketServer gives for the size label, so a finished
	 * file can be compared whole.
	 */
	private static byte[] served(int softId, String size) {
		byte[] b = new byte[(int) MarketServer.sizeInBytes(size)];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) MarketServer.fileByte(softId, i);
		}
		return b;
	}

	/**
	 * Opens the detail page for a softId and returns only once its list view is visible, that is
	 * after the page has loaded.
	 */
	private static Activity open(int softId) {
		Intent intent = new Intent().setClassName("com.pelnetro.market", ActivitySoftwareInfo.class.getName());
		Activity a = TestMarket.start(intent.putExtra("softId", softId));
		TestMarket.waitFor(() -> a.findViewById(R.id.list).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Clicks a button of the page and takes the DownloadService intent it started. */
	private static Intent started(Activity a, int button) {
		a.findViewById(button).performClick();
		// peekNextStartedService waits without taking the intent, so getNextStartedService below
		// takes that same intent once it exists.
		TestMarket.waitFor(() -> shadowOf(a).peekNextStartedService() != null);
		Intent intent = shadowOf(a).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs a service intent as the host would. */
	private static Intent run(Intent intent) {
		// create then startCommand calls onCreate and then onStartCommand with flags 0 and start
		// id 1, on a fresh service each time, so anything one run leaves for the next lives
		// outside the instance, like the static DownloadService.listTask.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		return intent;
	}

	private static Intent click(Activity a, int button) {
		return run(started(a, button));
	}

	/** The row's "status|dsize", or null when there is none. */
	private String row(int softId) {
		// moveToFirst is false when no row matches, which yields null; try-with-resources closes
		// the cursor either way.
		try (Cursor c = db.rawQuery("select status, dsize from download where softId=" + softId, null)) {
			return c.moveToFirst() ? c.getInt(0) + "|" + c.getInt(1) : null;
		}
	}

	private int status(int softId) {
		String r = row(softId);
		// -1 stands for no row, so a wait for a real status never matches a missing row.
		return r == null ? -1 : Integer.parseInt(r.split("\\|")[0]);
	}

	private String title(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// Null when nothing is posted under that id, so callers can wait either for a title or for
		// removal.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** Runs the main looper one task at a time, so no notification state is skipped, until a progress one shows. */
	private void waitForProgressNotification(int id) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Fails after 15 seconds of wall time; while the looper is idle, the 5 ms sleep gives the
		// download thread time to post more work instead of spinning.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			Notification n = shadowOf(nm).getNotification(id);
			// The ticker text marks the progress notification, whereas the paused and install
			// notifications are told apart by title.
			if (n != null && "文件下载".equals(String.valueOf(n.tickerText))) {
				return;
			}
			assertTrue("no progress notification", System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	@Test
	public void downloadPausesContinuesCompletesPromptsInstallAndDeletes() throws Exception {
		File apk = apk("com.example.wifihelper");
		// Removes any leftover file, so the completed file checked below comes only from this run.
		apk.delete();
		Activity a = open(5);
		Intent start = started(a, R.id.btn_download);
		assertEquals("com.example.wifihelper", start.getStringExtra("name"));
		assertTrue(start.getStringExtra("path").endsWith("/client/download/5.apk"));
		// The row exists with status 2 and no bytes as soon as the button is clicked, before the
		// service has run.
		assertEquals("2|0", row(5));
		run(start);
		waitForProgressNotification(5);

		// Pausing sends flag 3 and sets status 3; the held count read next is the dsize stored at
		// that moment.
		assertEquals(3, click(a, R.id.btn_pase).getIntExtra("flag", 0));
		assertEquals(3, status(5));
		int held = Integer.parseInt(row(5).split("\\|")[1]);
		assertTrue(held > 0);
		TestMarket.waitFor(() -> "暂停中,点击查看".equals(title(5)));
		// the paused download holds no thread that another screen's loader waits for
		assertEquals("应用备份大师", ((TextView) open(7).findViewById(R.id.tv_name)).getText().toString());

		// Continuing sends flag 4 and passes the held count as hasRead, so the transfer restarts
		// from that offset and not from zero.
		Intent go = click(a, R.id.btn_go);
		assertEquals(4, go.getIntExtra("flag", 0));
		assertEquals(held, go.getIntExtra("hasRead", -1));
		assertEquals(2, status(5));

		// Status 7 is the completed state; the file must then equal the whole served content,
		// which fails if the resumed part overlaps or skips bytes.
		TestMarket.waitFor(() -> status(5) == 7);
		assertArrayEquals(served(5, "420K"), Files.readAllBytes(apk.toPath()));
		TestMarket.waitFor(() -> "点击安装".equals(title(5)));
		// the notification's prompt opens whichever installer the device has
		Intent prompt = shadowOf(shadowOf(nm).getNotification(5).contentIntent).getSavedIntent();
		ComponentName installer = new ComponentName("org.example.installer", "org.example.installer.Install");
		IntentFilter apks = new IntentFilter(Intent.ACTION_VIEW);
		apks.addDataScheme("file");
		apks.addDataType("application/vnd.android.package-archive");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, apks);
		assertEquals(installer.getClassName(), app.getPackageManager().resolveActivity(prompt, 0).activityInfo.name);
		// Completion also started the install view directly, with the file URI and the
		// package-archive type.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());

		// A fresh detail page for the finished download shows the install layout; one click on
		// delete removes row, file and notification and brings back the download layout.
		Activity again = open(5);
		assertEquals(View.VISIBLE, again.findViewById(R.id.layout_install).getVisibility());
		again.findViewById(R.id.btn_delete).performClick();
		assertNull(row(5));
		assertFalse(apk.exists());
		assertNull(shadowOf(nm).getNotification(5));
		assertEquals(View.VISIBLE, again.findViewById(R.id.layout_download).getVisibility());
	}

	@Test
	public void cancelOfPausedDownloadDropsRowFileAndNotification() throws Exception {
		File apk = apk("com.example.taskman");
		Activity a = open(6);
		click(a, R.id.btn_download);
		waitForProgressNotification(6);
		click(a, R.id.btn_pase);
		TestMarket.waitFor(() -> "暂停中,点击查看".equals(title(6)));
		assertTrue(apk.exists());
		// Looks up the task for softId 6 across the maps in DownloadService.listTask; the last map
		// that holds the key wins, and null means no task was registered.
		AsyncTask<?, ?, ?> task = null;
		for (Map<Integer, ?> m : DownloadService.listTask) {
			task = m.containsKey(6) ? (AsyncTask<?, ?, ?>) m.get(6) : task;
		}
		assertNotNull(task);
		// Cancel sends flag 5; the row, the file and the notification must go, and the page
		// returns to its download layout.
		assertEquals(5, click(a, R.id.btn_cancel).getIntExtra("flag", 0));
		TestMarket.waitFor(() -> shadowOf(nm).getNotification(6) == null);
		assertNull(row(6));
		assertFalse(apk.exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_download).getVisibility());
		// the cancelled task ends and holds no thread
		AsyncTask<?, ?, ?> t = task;
		TestMarket.waitFor(() -> t.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(apk.exists());
		assertNull(shadowOf(nm).getNotification(6));
	}

	@Test
	public void continueWithoutLiveTaskResumesFromTheBytesHeld() throws Exception {
		// The card holds the first 100,000 bytes and the row is paused (status 3) with a matching
		// dsize, while no task for it exists in the service.
		int held = 100_000;
		byte[] all = served(24, "260K");
		File apk = apk("com.example.puzzle2048");
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write(all, 0, held);
		}
		// size gets the full byte length and durl the server's download URL, so the service has
		// what it needs to fetch the rest.
		db.execSQL("insert into download (softId,name,_package,version,spath,durl,iurl,status,dsize,ssize,size)"
				+ " values (24,'方块合并挑战','com.example.puzzle2048','1.1.0','',?,'',3,?,'260K',?)",
				new Object[] { TestMarket.server().baseUrl() + "client/download/24.apk", held, all.length });
		Activity a = open(24);
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_go).getVisibility());
		// The continue intent carries dsize 100,000 as hasRead; the final file equals all bytes
		// only if the service appended from that offset.
		assertEquals(held, click(a, R.id.btn_go).getIntExtra("hasRead", -1));
		TestMarket.waitFor(() -> status(24) == 7);
		assertArrayEquals(all, Files.readAllBytes(apk.toPath()));
		apk.delete();
	}

	@Test
	public void packageAddedDropsOnlyThatPackagesRowAndNotification() {
		// Both rows share zero dsize and empty paths; softId 9 gets status 7 and softId 23 gets
		// status 3.
		String insert = "insert into download (softId,name,_package,version,spath,durl,iurl,status,dsize,ssize,size)"
				+ " values (?,?,?,'1.0','','','',?,0,'',0)";
		db.execSQL(insert, new Object[] { 9, "手电筒", "com.example.torch", 7 });
		db.execSQL(insert, new Object[] { 23, "数独", "com.example.sudoku", 3 });
		// Posts a notification under each id through DownloadReceiver, with progress 101 for id 9
		// and 1000 for id 23.
		for (int id : new int[] { 9, 23 }) {
			app.sendBroadcast(new Intent(app, DownloadReceiver.class).putExtra("progress", id == 9 ? 101 : 1000)
					.putExtra("id", id).putExtra("name", "x").putExtra("fileName", "file:///x.apk"));
		}
		TestMarket.waitFor(() -> title(9) != null && title(23) != null);
		Activity sudoku = open(23);

		// Sent explicitly to AlarmReceiver: only the torch package's row and notification go,
		// while sudoku's row and notification stay.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.torch"))
				.setClass(app, AlarmReceiver.class));
		TestMarket.waitFor(() -> shadowOf(nm).getNotification(9) == null);
		assertNull(row(9));
		assertEquals("3|0", row(23));
		assertNotNull(shadowOf(nm).getNotification(23));
		// the open detail of another package keeps its download
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.torch")));
		// Idling the main looper delivers the implicit broadcast to the receivers registered for
		// it before the checks below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3|0", row(23));
		assertEquals(View.VISIBLE, sudoku.findViewById(R.id.layout_downloading).getVisibility());
	}
}
