/*
 * Turns broadcasts from the download service into status-bar notifications, one per download,
 * keyed by the "id" extra (the softId). The "progress" extra selects the state: -1 started, 101
 * finished, 1000 paused, 9999 removed, -2 failed. Any other value is a percentage drawn into the
 * custom download layout. Each post with the same id replaces the earlier notification, so a
 * single entry moves through these states.
 */
package com.pelnetro.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.pelnetro.market.ActivitySoftwareInfo;
import com.pelnetro.market.R;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			int progress = intent.getIntExtra("progress", 0);
			int id = intent.getIntExtra("id", 0);
			String name = intent.getStringExtra("name");
			String fileName = intent.getStringExtra("fileName");
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(progress == -1){
				Notification notification = new Notification();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// when holds the id rather than a time, so every state of one download carries the
				// same value.
				notification.when = id;
				Intent it = new Intent();
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.setClass(context.getApplicationContext(), ActivitySoftwareInfo.class);
				Bundle bundle = new Bundle();
				bundle.putInt("softId", id);
				it.putExtras(bundle);
				// Using the id as request code gives each download its own PendingIntent.
				// FLAG_UPDATE_CURRENT makes later states reuse it with fresh extras instead of
				// keeping stale ones.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.icon = R.drawable.app_download;
				notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download);
				notification.tickerText = name+"开始下载了";
				notification.contentIntent = pendingIntent;
				// The bar is indeterminate here, so the -1 passed as its value is not drawn.
				notification.contentView.setProgressBar(R.id.progressBar, 100, progress, true);
				notification.contentView.setTextViewText(R.id.tv_name, name);
				manager.notify(id, notification);
			}else if(progress == 101){
				// A null fileName extra makes new File throw; the catch below logs it and nothing
				// is posted.
				Uri uri = Uri.fromFile(new File(fileName));
				Notification notification = new Notification();
				notification.when = id;
				notification.icon = R.drawable.app_downloaded_ok;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				// setDataAndType keeps the same uri but adds the APK MIME type, so the view intent
				// resolves to a package installer.
				it.setDataAndType(uri, "application/vnd.android.package-archive");
				it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				PendingIntent contentIntent = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context,"点击安装", name, contentIntent);
				manager.notify(id, notification);
			}else if(progress == 1000){
				Notification notification = new Notification();
				notification.when = id;
				notification.icon = R.drawable.app_download;
				// FLAG_NO_CLEAR replaces, rather than adds to, auto-cancel, so the paused entry
				// cannot be swiped away.
				notification.flags = Notification.FLAG_NO_CLEAR;
				Intent it = new Intent();
				it.setClass(context.getApplicationContext(), ActivitySoftwareInfo.class);
				Bundle bundle = new Bundle();
				bundle.putInt("softId", id);
				it.putExtras(bundle);
				PendingIntent contentIntent = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.contentIntent = contentIntent;
				// msg carries the percentage reached at pause time, e.g. name "Foo" and msg "42%"
				// show "Foo(42%)".
				notification.setLatestEventInfo(context,"暂停中,点击查看", name+"("+intent.getStringExtra("msg")+")", contentIntent);
				manager.notify(id, notification);
			}else if(progress == 9999){
				manager.cancel(id);
			}else if(progress == -2){
				Notification notification = new Notification();
				notification.when = id;
				notification.icon = R.drawable.app_download;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				Intent it = new Intent();
				it.setClass(context.getApplicationContext(), ActivitySoftwareInfo.class);
				// softId is put as a direct extra; the target reads the same key as in the bundle
				// form above.
				it.putExtra("softId", id);
				PendingIntent contentIntent = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(context, name, "下载失败,点击重试", contentIntent);
				manager.notify(id, notification);
			}else{
				Notification notification = new Notification();
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.when = id;
				Intent it = new Intent();
				it.setClass(context.getApplicationContext(), ActivitySoftwareInfo.class);
				Bundle bundle = new Bundle();
				bundle.putInt("softId", id);
				it.putExtras(bundle);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.icon = R.drawable.stat_download;
				notification.contentView = new RemoteViews(context.getPackageName(), R.layout.download);
				notification.tickerText = "文件下载";
				notification.contentIntent = pendingIntent;
				// For example, progress 42 fills the bar to 42 of 100 and sets the label to "42%".
				notification.contentView.setProgressBar(R.id.progressBar, 100, progress, false);
				notification.contentView.setTextViewText(R.id.tv_name, name);
				notification.contentView.setTextViewText(R.id.tv_progress, progress+"%");
				manager.notify(id, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
