/*
 * A settings screen backed by the shared preferences file that Config reads, with one extra action
 * that clears cached data. Tapping the cleanData entry asks for confirmation. On confirm,
 * cleanData shows a progress dialog and empties the download table, then deletes the files in the
 * icon and soft folders on a worker thread. When that thread finishes it posts a message to the
 * handler, which closes the progress dialog and shows a toast on the main thread.
 */
package com.pelnetro.market;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.util.Config;
import com.pelnetro.market.util.MarketConstants;

import java.io.File;

public class ActivitySetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
	private PreferenceScreen preferenceScreen;
	private ProgressDialog dialog; 
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch the
	 * dialog; it does not look at the message code.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			dialog.dismiss();
			Toast.makeText(ActivitySetting.this, "清理完毕", Toast.LENGTH_SHORT).show();
		};
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Using Config.NAME makes these preferences write to the same file Config reads, so
		// changes reach the list and search screens.
		getPreferenceManager().setSharedPreferencesName(Config.NAME);
		addPreferencesFromResource(R.xml.preferences);
		preferenceScreen=(PreferenceScreen) findPreference("cleanData");
		preferenceScreen.setOnPreferenceClickListener(this);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		//清空数据
		dialog();
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework not to save the new value.
		return false;
	}

	private void dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要清理所有缓存吗?");
		builder.setTitle("提示");
		
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cleanData();
			}
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	private void cleanData(){
		// The dialog is created before the work starts and stored in the dialog field, which the
		// handler dismisses when the thread ends.
		showDialog(null, "清理中...", null, null, false, null, null);
		DBAdapter dbAdapter=new DBAdapter(this);
		// The table is cleared on the calling thread, before the file work moves to the
		// background.
		dbAdapter.execSQL("delete from download");
		
		new Thread(){
			public void run() {
			File dir=new File(MarketConstants.SDCARD+"icon");
			if (dir.exists() && dir.isDirectory()) {
				String[] list=dir.list();
				// Only entries directly inside the folder are removed; File.delete returns false
				// for a non-empty subfolder, which is left in place.
				for (String str : list) {
					// Paths are joined by plain string concatenation, so SDCARD must end with a
					// separator.
					File file=new File(MarketConstants.SDCARD+"icon/"+str);
					file.delete();
				}
			}
			
			File dir2=new File(MarketConstants.SDCARD+"soft");
			if (dir2.exists() && dir2.isDirectory()) {
				String[] list=dir2.list();
				for (String str : list) {
					File file=new File(MarketConstants.SDCARD+"soft/"+str);
					file.delete();
				}
			}
			
			// Sent only after both folders are handled, so the toast means the whole clean-up has
			// run.
			handler.sendEmptyMessage(1);
			};
		}.start();
	}

	/**
	 * Only title, content and cancelable reach the dialog, and the new dialog replaces the one
	 * held in the field.
	 */
	public void showDialog(String title, String content, String okText,
			String cancleText, boolean cancelable,
			android.content.DialogInterface.OnCancelListener btnCancle,
			View.OnClickListener btnOk) {
		dialog = new ProgressDialog(this);
		dialog.setTitle(title);
		dialog.setMessage(content);
		dialog.setCancelable(cancelable);
		dialog.show();
	}
	
	
}
