/*
 * Lists the apps the user installed and the updated system apps on the device, except this one,
 * each with an uninstall button. onCreate registers a package-removed receiver and starts
 * LoadApplicationsTask. That task fills the static mApplications list off the main thread, then
 * installs the adapter and swaps the loading view for the list. Tapping uninstall records the
 * package name and row index in fields, and when the matching removal broadcast arrives the
 * receiver deletes that row and refreshes the adapter. With the flag extra set, the back key opens
 * DialogExit, and a RESULT_OK reply closes the screen.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.market.bean.ApplicationInfo;
import com.pelnetro.market.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivitySystem extends Activity {
	private boolean network;
	private ApplicationsAdapter adapter;
	/**
	 * Static, so it outlives this activity and every instance shares it; loadApplications clears
	 * and refills it.
	 */
	private static ArrayList<ApplicationInfo> mApplications;
	private ListView listView;
	/**
	 * Set together with uninstallPackage by the uninstall button and read by UninstallReceiver to
	 * find the row to remove.
	 */
	private int positon;
	private UninstallReceiver mUninstallReceiver;
	private String uninstallPackage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_system);
		findViewById(R.id.list).setVisibility(View.GONE);
		findViewById(R.id.load).setVisibility(View.VISIBLE);

		// Without the flag extra this is false, and onKeyDown never opens the exit dialog.
		network = getIntent().getBooleanExtra("flag", false);
		mUninstallReceiver = new UninstallReceiver();
		listView = (ListView) findViewById(R.id.list);
		listView.setSelector(R.drawable.list_selector_background);

		IntentFilter uninstallFilter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		uninstallFilter.addDataScheme("package");
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		registerReceiver(mUninstallReceiver, uninstallFilter);
		new LoadApplicationsTask().execute(new String[0]);
	}

	private void loadApplications() {
		PackageManager manager = getPackageManager();
		// Flag 0 leaves out packages that were removed but kept their data directory.
		List<PackageInfo> apps = manager.getInstalledPackages(0);

		// A null result leaves the list as it was and still counts as success in the task.
		if (apps == null) {
			return;
		}

		final int count = apps.size();

		if (mApplications == null) {
			mApplications = new ArrayList<ApplicationInfo>();
		}
		mApplications.clear();

		for (int i = 0; i < count; i++) {
			PackageInfo pInfo = apps.get(i);
			// The filter keeps user apps (no FLAG_SYSTEM) and system apps that have an update. For
			// example, a preinstalled app that was never updated has only FLAG_SYSTEM and is
			// skipped.
			boolean updatedSystem = (pInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
			boolean flagSystem = (pInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
			// 只列出用户安装或已更新的系统应用，排除本应用
			if ((updatedSystem || !flagSystem) && !(pInfo.applicationInfo.packageName.equalsIgnoreCase(getPackageName()))) {
				ApplicationInfo application = new ApplicationInfo();
				application.title = pInfo.applicationInfo.loadLabel(manager);

				application.icon = pInfo.applicationInfo.loadIcon(manager);
				application.version = "版本："+pInfo.versionName;
				application.packageName= pInfo.packageName;
				mApplications.add(application);
			}
		}
		return;
	}

	private class UninstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			// A removal broadcast carries data of the form package:<name>, so only the removal of
			// the package last sent to uninstall matches; others are ignored.
			if (uninstallPackage != null && ("package:" + uninstallPackage).equals(intent.getDataString())) {
				// positon is the index recorded when the button was tapped, so the list must not
				// change order between the tap and the broadcast.
				mApplications.remove(positon);
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mUninstallReceiver);
		super.onDestroy();
	}

	private class ApplicationsAdapter extends ArrayAdapter<ApplicationInfo> {
		public ApplicationsAdapter(Context context, ArrayList<ApplicationInfo> apps) {
			super(context, 0, apps);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// This reads the shared list directly; it is the same list given to the constructor,
			// so it matches getItem.
			final ApplicationInfo info = mApplications.get(position);
			// The index is refreshed on every bind so the button below records the row's current
			// position.
			info.position=position;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.it_system, parent, false);
			}

			ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
			imgIcon.setImageDrawable(info.icon);

			TextView textName = (TextView) convertView.findViewById(R.id.name);
			textName.setText(info.title);

			TextView textVersion = (TextView) convertView.findViewById(R.id.version);
			textVersion.setText(info.version);

			Button btnUnload = (Button) convertView.findViewById(R.id.btn_uninstall);
			btnUnload.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both fields are set before the uninstall starts so the receiver can match
					// the broadcast.
					uninstallPackage = info.packageName;
					positon = info.position;
					AppUtils.uninstallApk(getContext(), uninstallPackage);
				}
			});
			return convertView;
		}
	}

	class LoadApplicationsTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// 0 means loading threw an exception; 1 means it finished.
			int flag = 0;
			try {
				loadApplications();
				flag = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		};

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer flag) {
			// Runs on the main thread, so the adapter and views are set only here.
			if (flag == 1) {
				adapter = new ApplicationsAdapter(ActivitySystem.this, mApplications);
				listView.setAdapter(adapter);
				findViewById(R.id.load).setVisibility(View.GONE);
				findViewById(R.id.list).setVisibility(View.VISIBLE);
			} else {
				Toast.makeText(ActivitySystem.this, "加载列表出错", Toast.LENGTH_SHORT).show();
				findViewById(R.id.load).setVisibility(View.GONE);
			}
		};

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Only the first back press, not key repeats, and only with network set, opens the dialog;
		// every other key returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && network) {
			dialog();
			flag = true;
		}
		return flag;
	}

	private void dialog() {
		Intent intent = new Intent(this, DialogExit.class);
		// Request code 3 is not checked in onActivityResult, so any RESULT_OK reply finishes the
		// screen.
		startActivityForResult(intent, 3);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes, such as a cancelled dialog, leave the screen open.
		switch (resultCode) {

		case RESULT_OK:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

}
