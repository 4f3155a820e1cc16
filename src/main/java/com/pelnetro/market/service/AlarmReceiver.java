/*
 * Receives a broadcast whose data string holds a package name after the first colon. It cancels
 * the download notification posted under that package's softId and deletes the package's row from
 * the download table.
 */
package com.pelnetro.market.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.util.MarketApplication;

public class AlarmReceiver extends BroadcastReceiver {
 
	private DBAdapter dbAdapter;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			dbAdapter = ((MarketApplication) context.getApplicationContext()).getDBAdapter();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			//取消正在下载的notification
			String packageName = intent.getDataString().substring(intent.getDataString().indexOf(":")+1);
			String sql = "select softId from download where _package=?";
			Cursor cursor = dbAdapter.rawQuery(sql, new String[]{packageName});
			// Only the first matching row's softId is used; it is the id DownloadReceiver posts
			// notifications under.
			if(cursor.moveToFirst()){
				int softId = cursor.getInt(0);
				manager.cancel(softId);
			}
			cursor.close();
			sql = "delete from download where _package=?";
			// The row is deleted even when no row matched. Any failure, such as a null data
			// string, is caught and only logged.
			dbAdapter.execSQL(sql, new Object[]{packageName});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
