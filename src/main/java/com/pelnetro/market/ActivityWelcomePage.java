/*
 * Splash screen that shows the app name in a custom font with the Titanic animation and the
 * installed version, then opens MainActivity after 2000 ms and finishes itself. The delayed
 * Runnable is posted on the activity's own Handler, which onDestroy clears.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.pelnetro.market.ui.Titanic;
import com.pelnetro.market.ui.TitanicTextView;
import com.pelnetro.market.ui.Typefaces;

public class ActivityWelcomePage extends Activity {
	private TitanicTextView mAppName;
	private TextView mAppVersion;
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_welcome_1);

		mAppName = (TitanicTextView) findViewById(R.id.ac_welcome_1_appName);
		mAppVersion = (TextView) findViewById(R.id.ac_welcome_1_appVersion);

		// set custom font
		mAppName.setTypeface(Typefaces.get(this,
				"lixukemaobixingshu.ttf"));

		// 设置版本号
		mAppVersion.setText("版本:v" + getAppVersion());

		new Titanic().start(mAppName);
		// 2秒后跳转
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(ActivityWelcomePage.this,
						MainActivity.class));
				// Finishing removes the splash from the back stack, so Back from MainActivity does
				// not return here.
				ActivityWelcomePage.this.finish();
			}
		}, 2000);

	}

	@Override
	protected void onDestroy() {
		// Leaving the splash screen before the two seconds cancels the jump.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 获取应用版本号
	public String getAppVersion() {
		// Reads versionName from the package info of this app's own package; flags 0 ask for no
		// extra data.
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info.versionName;
	}
}
