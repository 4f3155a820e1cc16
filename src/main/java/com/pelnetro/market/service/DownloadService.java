/*
 * Runs APK downloads as AsyncTasks. Each task is registered in the static listTask under its
 * softId, so later start intents can pause, resume or cancel it. onStart reads a flag from the
 * intent and then starts a task, toggles its paused flag, or cancels it and deletes the file and
 * row. Every state change is broadcast to DownloadReceiver with a progress code. DownloadTask
 * streams the HTTP body into the APK file from the hasRead offset and records sizes in the
 * download table. On completion it triggers install or cleanup. Files are created or deleted only
 * under the SDCARD soft folder, checked by canonical path.
 */
package com.pelnetro.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.util.AppUtils;
import com.pelnetro.market.util.MarketApplication;
import com.pelnetro.market.util.MarketConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class DownloadService extends Service {

	
	private MarketApplication application;
	private DBAdapter dbAdapter;
    /**可能执行的任务  Map<id,DownloadTask>
     * 
     * */
    public static List<Map<Integer,DownloadTask>> listTask = new ArrayList<Map<Integer,DownloadTask>>();
	/**
	 * onTransact only defers to the superclass, so clients binding through onBind get a plain
	 * Binder with no service methods.
	 */
	private final IBinder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};

	public void onCreate() {
		super.onCreate();
		application = (MarketApplication) getApplication();
		dbAdapter = application.getDBAdapter();
	}

	public void onStart(Intent in, int startId) {
		final String path = in.getStringExtra("path");
		final String name = in.getStringExtra("name");
		final int softId = in.getIntExtra("softId", -1);
		//已下载的字节数
		int hasRead = in.getIntExtra("hasRead", 0);
		//1下载3暂停4继续5删除
		int flag = in.getIntExtra("flag", MarketConstants.DOWNLOAD_START);
		
		Bean bean = new Bean();
		bean.name = name;
		bean.path = path;
		bean.softId = softId;
		bean.hasRead = hasRead;
		bean.flag = flag;
		// For example, name "Foo" gives SDCARD+"soft/Foo.apk"; two downloads with the same name
		// share one file.
		bean.fileName = MarketConstants.SDCARD+"soft/"+name+".apk";
		// Each map in listTask holds a single entry, so this scan finds whether any live task
		// exists for softId.
		boolean isHas = false;
		for(int i=0;i<listTask.size();i++){
			if(listTask.get(i).get(bean.softId)!=null){
				isHas = true;
				break;
			}
		}
		// A resume request with no live task for softId is handled as a new start that resumes
		// from hasRead. A start for a softId already running only re-posts the start notification.
		if(flag==MarketConstants.DOWNLOAD_START || (flag==MarketConstants.DOWNLOAD_GO && !isHas)){//下载,或从已下载的字节继续
			if(!isHas){
				DownloadTask task = new DownloadTask();
				Map<Integer,DownloadTask> map = new Hashtable<Integer,DownloadTask>();
				map.put(bean.softId,task);
				listTask.add(map);
				// THREAD_POOL_EXECUTOR lets several downloads run at once instead of queuing on
				// the serial default executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bean);
			}
			Intent i = new Intent();
			i.setClass(getBaseContext(), DownloadReceiver.class);
			i.putExtra("progress", -1);
			i.putExtra("id", bean.softId);
			i.putExtra("name", bean.name);
			i.putExtra("fileName", bean.fileName);
			sendBroadcast(i);
		}else if(flag==MarketConstants.DOWNLOAD_SPACE){//暂停
			for(int i=0;i<listTask.size();i++){
				DownloadTask task = listTask.get(i).get(bean.softId);
				if(task!=null){
					task.pause();
					// Taking the task's bean makes the pause notification show its real progress.
					// If no task is found, the request bean's progress stays 0.
					bean = task.bean;
					String sql = "update download set status=?, dsize=? where softId=?";
					// curSize is the byte count written so far; it is stored as dsize.
					dbAdapter.execSQL(sql, new Object[]{MarketConstants.DOWNLOAD_SPACE, task.curSize, bean.softId});
					break;
				}
			}
			Intent i = new Intent();
			i.setClass(getBaseContext(), DownloadReceiver.class);
			i.putExtra("progress", 1000);
			i.putExtra("id", bean.softId);
			i.putExtra("name", bean.name);
			i.putExtra("fileName", bean.fileName);
			i.putExtra("msg", bean.progress+"%");
			sendBroadcast(i);
		}else if(flag==MarketConstants.DOWNLOAD_GO){//继续
			for(int i=0;i<listTask.size();i++){
				DownloadTask task = listTask.get(i).get(bean.softId);
				if(task!=null){
					// Only the paused flag is cleared; the worker's sleep loop sees it within
					// about 500 ms. Nothing is broadcast here, and the next progress update
					// redraws the notification.
					task.continued();
					bean = task.bean;
					String sql = "update download set size=?,status=? where softId=?";
					dbAdapter.execSQL(sql, new Object[]{bean.totalSize, MarketConstants.DOWNLOAD_DOWNLOAD, bean.softId});
					break;
				}
			}
		}else if(flag==MarketConstants.DOWNLOAD_CANCEL){//删除
			for(int i=0;i<listTask.size();i++){
				DownloadTask task = listTask.get(i).get(bean.softId);
				if(task!=null){
					// cancel(false) does not interrupt the thread; the worker loop sees
					// isCancelled and exits. onPostExecute is not called for a cancelled task, so
					// the task is removed from listTask here.
					task.cancel(false);
					listTask.remove(i);
					break;
				}
			}
			File file = new File(bean.fileName);
			if(file.exists() && isInDownloadDir(file))
				file.delete();
			dbAdapter.execSQL("delete from download where softId="+bean.softId);
			Intent i = new Intent();
			i.setClass(getBaseContext(), DownloadReceiver.class);
			i.putExtra("progress", 9999);
			i.putExtra("id", bean.softId);
			i.putExtra("name", bean.name);
			i.putExtra("fileName", bean.fileName);
			sendBroadcast(i);
		}
	}
	
	/**
	 * Each task runs exactly once: bean is set when doInBackground starts, and until then pause
	 * and resume see it as null.
	 */
	class DownloadTask extends AsyncTask<Bean, Bean,Bean > {

		private Bean bean;
		/**
		 * True while the worker runs. It turns false when the worker ends or the task is
		 * cancelled, which stops the loop and makes onProgressUpdate drop late updates.
		 */
		private volatile boolean finished = true;
		private volatile boolean paused = false;
		private int curSize = 0;
		@Override
		protected Bean doInBackground(Bean... beans) {
			bean = beans[0];
			HttpURLConnection uc = null;
			InputStream ins = null;
			RandomAccessFile bfos = null;
			try {
				try {
					URL url = new URL(bean.path);
					uc = (HttpURLConnection) url.openConnection();
					uc.setConnectTimeout(200000);
					uc.setReadTimeout(1000000);
					uc.setAllowUserInteraction(true);
					uc.setRequestProperty("User-Agent","NetFox");
					// Asks the server for bytes from hasRead onward, e.g. hasRead 5000 sends
					// "bytes=5000-".
					uc.setRequestProperty("Range", "bytes=" + bean.hasRead
							+ "-");
					
					// The partial response's length is the remaining bytes, so adding hasRead
					// gives the full size, e.g. 15000 + 5000 = 20000. An unknown length (-1) gives
					// hasRead - 1.
					bean.totalSize = uc.getContentLength() + bean.hasRead;
					String sql = "update download set status=?, size=? where softId=?";
					dbAdapter.execSQL(sql, new Object[]{MarketConstants.DOWNLOAD_START, bean.totalSize, bean.softId});
					publishProgress(bean);
					ins = uc.getInputStream();
					bean.fileName = MarketConstants.SDCARD+"soft/"+bean.name+".apk";
					File file = new File(bean.fileName);
					// A name whose path resolves outside the soft folder is rejected. The
					// IOException marks the download as failed.
					if (!isInDownloadDir(file)) {
						throw new IOException("file is outside download folder: " + bean.fileName);
					}
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						file.createNewFile();
					}
					
					bfos = new RandomAccessFile(file, "rw");
					// Writing starts at hasRead, so resumed bytes follow those already on disk.
					bfos.seek(bean.hasRead);
					int size = 0;
					byte b[] = new byte[1024 * 10];
					curSize = bean.hasRead;
					while (finished && !isCancelled()) {
						// While paused, the worker sleeps in 500 ms steps with the connection
						// still open; cancelling also ends the wait.
						while(paused && !isCancelled()){
							Thread.sleep(500);
						}
						
						if ((size = ins.read(b)) != -1) {
							bfos.write(b, 0, size);
							curSize += size;
							// Float arithmetic avoids int overflow of curSize*100, e.g. 5000 of
							// 20000 gives 25.
							bean.progress = (int)(curSize*100f/bean.totalSize);
							publishProgress(bean);
						} else {
							break;
						}
						// Stops once the full size is reached, without waiting for end of stream.
						if (curSize == bean.totalSize) {
							break;
						}
						Thread.sleep(10);// 放慢下载进度　
					}
								
					ins.close();
					bfos.close();
					uc.disconnect();
					bean.ret = MarketConstants.DOWNLOAD_SUCCESS;
				} catch (Exception e) {
					System.out.println("apk存在路径：" + 6);
					bean.ret = MarketConstants.DOWNLOAD_ERROR;
					e.printStackTrace();
				}
			} finally {
				// Set before any queued onProgressUpdate runs on the main thread, so those late
				// updates cannot overwrite the finished or failed notification.
				finished = false;
				try {
					if (ins != null) {
						ins.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					if (bfos != null) {
						bfos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (uc != null) {
					uc.disconnect();
				}
			}
			return bean;
		}
	protected void onPostExecute(Bean result) {
		if (result.ret == MarketConstants.DOWNLOAD_SUCCESS) {
			String sql = "update download set status=?, dsize=? where softId=?";
			dbAdapter.execSQL(sql, new Object[]{MarketConstants.DOWNLOAD_SUCCESS, result.totalSize, result.softId});
			Intent i = new Intent();
			i.setClass(getBaseContext(), DownloadReceiver.class);
			i.putExtra("progress", 101);
			i.putExtra("id", result.softId);
			i.putExtra("name", result.name);
			i.putExtra("fileName", result.fileName);
			sendBroadcast(i);
			File file = new File(result.fileName);
			// Install starts only when the file length equals totalSize, so an unknown content
			// length never triggers it.
			if (result.totalSize == file.length()){
				AppUtils.installOrUpdateApk(DownloadService.this, file);
			}
		} else if (result.ret == MarketConstants.DOWNLOAD_ERROR) {
			File file = new File(result.fileName);
			if(file.exists() && isInDownloadDir(file)){
				file.delete();
			}
			dbAdapter.execSQL("delete from download where softId="+result.softId);
			Intent i = new Intent();
			i.setClass(getBaseContext(), DownloadReceiver.class);
			i.putExtra("progress", -2);
			i.putExtra("id", result.softId);
			i.putExtra("name", result.name);
			i.putExtra("fileName", result.fileName);
			sendBroadcast(i);
		} 
		// Removing this task's map lets a later start request create a fresh task for the same
		// softId.
		for(int i=0;i<listTask.size();i++){
			DownloadTask task = listTask.get(i).get(result.softId);
			if(task!=null){
				finished = false;
				listTask.remove(i);
				break;
			}
		}
	}

	protected void onProgressUpdate(Bean... values) {
		if(paused || !finished)
			return;
		Bean bean = values[0];
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), DownloadReceiver.class);
		intent.putExtra("progress", bean.progress);
		intent.putExtra("id", bean.softId);
		intent.putExtra("name", bean.name);
		intent.putExtra("fileName", bean.fileName);
		sendBroadcast(intent);
	}

	protected void onCancelled() {
		finished = false;
	}
	
	public void pause(){
		paused = true;
	} 
	
	public void continued(){
		paused = false;
	}
}
@Override
public boolean onUnbind(Intent intent) {
	return super.onUnbind(intent);
}
	
	class Bean{
		public int softId;
		public String name;
		public String path;
		public int progress;
		public String fileName;
		public int totalSize;
		public int hasRead;
		public int ret;//7成功,6失败
		public int flag;
	}

	/**
	 * The trailing separator stops a sibling such as "soft2" from matching. Canonical paths
	 * resolve ".." and links before comparing. Returns false if either path cannot be resolved.
	 */
	private static boolean isInDownloadDir(File file) {
		try {
			String base = new File(MarketConstants.SDCARD + "soft").getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void onDestroy() {
	}

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
