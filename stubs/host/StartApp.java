// The host's part of a run, not the app: a short Robolectric driver that starts the market server
// stand-in, starts the app from its launcher activity, follows the intents the app starts, taps the second news tab, prints
// what each screen shows and saves a PNG of each under target/screens/.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelnetro.market.ActivityWelcomePage;
import com.pelnetro.market.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import market.MarketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		MarketServer server = MarketServer.start(0);
		System.setProperty("market.server", "http://127.0.0.1:" + server.port() + "/");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			Activity welcome = Robolectric.buildActivity(ActivityWelcomePage.class).setup().get();
			show("welcome", welcome);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(welcome).getNextStartedActivity();
			System.out.println("splash finished: " + welcome.isFinishing() + ", started " + next.getComponent().getClassName());
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			show("main", main);
			Intent newsIntent = tabIntent(main.getTabHost());
			Activity news = Robolectric.buildActivity(Class.forName(newsIntent.getComponent().getClassName())
					.asSubclass(Activity.class), newsIntent).setup().get();
			show("news", news);
			TabHost newsTabs = ((android.app.TabActivity) news).getTabHost();
			Intent topsIntent = tabIntent(newsTabs);
			Activity tops = Robolectric.buildActivity(Class.forName(topsIntent.getComponent().getClassName())
					.asSubclass(Activity.class), topsIntent).setup().get();
			ListView list = (ListView) tops.findViewById(com.pelnetro.market.R.id.list);
			for (int i = 0; i < 100 && list.getAdapter() != null && list.getVisibility() != View.VISIBLE; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			show("news_tops", tops);
			String before = newsTabs.getCurrentTabTag();
			newsTabs.getTabWidget().getChildAt(1).performClick();
			System.out.println("tapped the second news tab: current tab changed from " + before + " to "
					+ newsTabs.getCurrentTabTag());
			show("news_tab2", news);
		} finally {
			server.stop();
		}
	}

	/** Robolectric does not start a tab's activity: the driver takes the intent its TabSpec gives. */
	private static Intent tabIntent(TabHost tabHost) {
		return shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
	}

	private static void show(String name, Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
		print(root);
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
