/*
 * Shows the details of one catalogue item, identified by the integer softId from the launching
 * intent, and drives its download, install, open and uninstall actions. onCreate wires every
 * button to onClick, registers two package broadcast receivers and starts LoadInfoTask and
 * LoadPhotosTask, which fetch JSON from the server off the main thread. LoadInfoTask fills the
 * name, version, size and packageName fields that the later actions depend on. The download table
 * row for softId, read by resetBtn, selects which one of four button layouts (downloading,
 * download, show, install) is visible. download() and its handler create that row, and the
 * receivers and the delete action remove it.
 */
package com.pelnetro.market;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnetro.market.adapter.GalleryAdapter;
import com.pelnetro.market.bean.AsyncImageLoader;
import com.pelnetro.market.bean.User;
import com.pelnetro.market.db.DBAdapter;
import com.pelnetro.market.service.DownloadService;
import com.pelnetro.market.util.AppUtils;
import com.pelnetro.market.util.Config;
import com.pelnetro.market.util.MarketApplication;
import com.pelnetro.market.util.MarketConstants;
import com.pelnetro.market.util.MarketUtils;
import com.pelnetro.market.util.ServerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also listens for gallery selection, though both selection callbacks do nothing.
 */
public class ActivitySoftwareInfo extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private ImageView tvAvg, tvIcon;
	private TextView tvName, tvVersion, tvTime, tvSize, tvCount, tvComment,
			tvRemark;
	/**
	 * softId keys every server request, download row and notification; width and height are the
	 * screenshot cell size handed to GalleryAdapter; photo_length and comment hold counts from the
	 * last successful fetch.
	 */
	private int softId, width, height, photo_length, comment;
	private ImageButton btnBack, btnShare;
	private Button btnDownload, btnInstall, btnOpen, btnUninstall, btnComment,
			btnError, btnReload, btnPase, btnGo, btnCancel, btnDelete;
	/**
	 * dPath is set on the download worker thread before message 1 is sent, so the handler and the
	 * pause and cancel buttons read the server's path. name, version, packageName and size stay
	 * null until LoadInfoTask succeeds.
	 */
	private String dPath, name, version, packageName, size;
	private Gallery gallery;
	/**
	 * One loader serves the icon request; its callback may replace the placeholder later.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private ProgressDialog dialog;
	private UninstallReceiver mUninstallReceiver;
	private InstallReceiver mInstallReceiver;
	/**
	 * Read once from Config in onCreate; settings changed later apply only to a newly created
	 * screen.
	 */
	private boolean isShowIcon, isSaveIcon;
	private Config config;
	private User user;
	private MarketApplication application;
	private DBAdapter dbAdapter;
	/**
	 * Expected local APK location, built by apkFile once packageName is known; stays null before
	 * then or when the path escapes the soft directory.
	 */
	private File mFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_software_info);
		config = new Config(this);
		isShowIcon = config.isShowIcon();
		isSaveIcon = config.isSaveIcon();
		user = config.getUser();
		application = (MarketApplication) getApplication();
		dbAdapter = application.getDBAdapter();
		mUninstallReceiver = new UninstallReceiver();
		mInstallReceiver = new InstallReceiver();
		// getExtras() must be non-null and carry "softId"; if the int is missing, getInt returns 0
		// and all lookups use id 0.
		softId = getIntent().getExtras().getInt("softId");
		btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnDownload = (Button) findViewById(R.id.btn_download);
		btnError = (Button) findViewById(R.id.btn_error);
		btnOpen = (Button) findViewById(R.id.btn_open);
		btnUninstall = (Button) findViewById(R.id.btn_uninstall);
		btnComment = (Button) findViewById(R.id.btn_comment);
		btnShare = (ImageButton) findViewById(R.id.btn_share);
		btnGo = (Button) findViewById(R.id.btn_go);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnPase = (Button) findViewById(R.id.btn_pase);
		btnInstall = (Button) findViewById(R.id.btn_install);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnBack.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnError.setOnClickListener(this);
		btnOpen.setOnClickListener(this);
		btnUninstall.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnGo.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		btnPase.setOnClickListener(this);
		btnInstall.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		tvAvg = (ImageView) findViewById(R.id.tv_avg);
		tvCount = (TextView) findViewById(R.id.tv_count);
		tvComment = (TextView) findViewById(R.id.tv_comment);
		tvIcon = (ImageView) findViewById(R.id.tv_icon);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvRemark = (TextView) findViewById(R.id.tv_remark);
		tvSize = (TextView) findViewById(R.id.tv_size);
		tvTime = (TextView) findViewById(R.id.tv_time);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		btnReload = (Button) findViewById(R.id.btn_reload);
		btnReload.setOnClickListener(this);
		// Removal broadcasts carry a "package:" data URI, so the scheme must be added or the
		// filter matches nothing.
		IntentFilter uninstallFilter = new IntentFilter(
				Intent.ACTION_PACKAGE_REMOVED);
		uninstallFilter.addDataScheme("package");
		registerReceiver(mUninstallReceiver, uninstallFilter);
		// Both the install and added actions share one receiver, which acts only when the data URI
		// names this item's package.
		IntentFilter installFilter = new IntentFilter(
				Intent.ACTION_PACKAGE_INSTALL);
		installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addDataScheme("package");
		registerReceiver(mInstallReceiver, installFilter);
		gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setOnItemSelectedListener(this);
		// Example: a 1080x1920 screen gives cells of 540 by 740 (1920/3 + 100) pixels.
		width = MarketUtils.getScreenWidth(this) / 2;
		height = MarketUtils.getScreenHeight(this) / 3 + 100;
		// The two tasks run independently; photos can arrive before or after the info, and neither
		// waits for the other.
		new LoadInfoTask().execute();
		new LoadPhotosTask().execute();
	}

	/**
	 * Chooses the visible layout from the stored download row. With no row, status stays -1 and
	 * size -1, so the code falls through to the installed check and then to the plain download
	 * layout. It runs from onResume before LoadInfoTask has finished, when mFile is still null,
	 * and runs again once the info arrives.
	 */
	private void resetBtn() {
		String sql = "select status,size from download where softId="+softId;
		Cursor cursor = dbAdapter.rawQuery(sql, null);
		int status = -1;
		long size = -1;
		if (cursor.moveToFirst()) {
			status = cursor.getInt(0);
			size = cursor.getLong(1);
		}
		cursor.close();
		// An active or just-started download shows the progress layout with the pause button.
		if (status == MarketConstants.DOWNLOAD_DOWNLOAD || status == MarketConstants.DOWNLOAD_START) {
			btnGo.setVisibility(View.GONE);
			btnPase.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_downloading).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_download).setVisibility(View.GONE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
		} else if (status == MarketConstants.DOWNLOAD_SPACE) {
			btnGo.setVisibility(View.VISIBLE);
			btnPase.setVisibility(View.GONE);
			findViewById(R.id.layout_downloading).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_download).setVisibility(View.GONE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
		} else if (status == MarketConstants.DOWNLOAD_SUCCESS && mFile != null && mFile.exists()
				&& size == mFile.length()) {
			findViewById(R.id.layout_downloading).setVisibility(View.GONE);
			findViewById(R.id.layout_download).setVisibility(View.GONE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.VISIBLE);
		} else if (AppUtils.checkApkExist(this, packageName)) {
			findViewById(R.id.layout_downloading).setVisibility(View.GONE);
			findViewById(R.id.layout_download).setVisibility(View.GONE);
			findViewById(R.id.layout_show).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_downloading).setVisibility(View.GONE);
			findViewById(R.id.layout_download).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the new intent so later getIntent calls return it; softId and the loaded fields keep
	 * their values.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	/**
	 * Shows a non-button progress dialog and keeps it in the dialog field so the handler can
	 * dismiss it after the request ends.
	 */
	public void showDialog(String tip, String msg, String sureMsg,
			String cancelMsg, boolean cancelable,
			final DialogInterface.OnCancelListener cancelMethod,
			final View.OnClickListener sureMethod) {
		dialog = new ProgressDialog(this);
		dialog.setTitle(tip);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Shares plain text built from the loaded name and a page URL; softId 42 yields a link
		// ending in down_42.html.
		case R.id.btn_share:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, "HOT市场分享软件");
			intent.putExtra(Intent.EXTRA_TEXT, "[" + name
					+ "]下载地址:" + MarketConstants.DOWN_URL + "down_" + softId + ".html");
			startActivity(Intent.createChooser(intent, getTitle()));
			break;
		case R.id.btn_reload:
			findViewById(R.id.load).setVisibility(View.VISIBLE);
			findViewById(R.id.reload).setVisibility(View.GONE);
			new LoadInfoTask().execute();
			break;
		// user comes from Config; its _id is read here and in the error report, so a null user
		// would throw.
		case R.id.btn_comment:
			Intent commentIntent = new Intent(this, ActivityCommentList.class);
			commentIntent.putExtra("softId", softId);
			commentIntent.putExtra("name", name);
			commentIntent.putExtra("userId", user._id);
			commentIntent.putExtra("packageName", packageName);
			startActivityForResult(commentIntent, 1);
			break;
		// Downloads require the SD card; without it only a toast is shown and nothing is
		// requested.
		case R.id.btn_download:
			if (!MarketUtils.checkSDCard()) {
				Toast.makeText(this, "没有发现SD卡,请插入SD卡后重试", Toast.LENGTH_SHORT).show();
				return;
			}
			download();
			break;
		case R.id.btn_error:
			Intent errorIntent = new Intent(this, ActivityError.class);
			errorIntent.putExtra("softId", softId);
			errorIntent.putExtra("userId", user._id);
			startActivity(errorIntent);
			break;
		// getLaunchIntentForPackage can return null for a package without a launcher entry;
		// startActivity then throws and the catch shows the failure toast.
		case R.id.btn_open:
			PackageManager packageManager = getPackageManager();
			Intent appIntent = new Intent();
			try {
				appIntent = packageManager
						.getLaunchIntentForPackage(packageName);
				startActivity(appIntent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, "启动失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_uninstall:
			AppUtils.uninstallApk(this, packageName);
			break;
		// Pausing switches the buttons first and then asks DownloadService with flag
		// DOWNLOAD_SPACE, the status resetBtn later treats as paused.
		case R.id.btn_pase:
			btnGo.setVisibility(View.VISIBLE);
			btnPase.setVisibility(View.GONE);
			Intent pauseIntent = new Intent(getBaseContext(),
					DownloadService.class);
			pauseIntent.putExtra("path", dPath);
			pauseIntent.putExtra("softId", softId);
			pauseIntent.putExtra("name", name);
			pauseIntent.putExtra("flag", MarketConstants.DOWNLOAD_SPACE);
			startService(pauseIntent);
			break;
		// Continues from the stored row: dsize is passed as hasRead and durl as the path. With no
		// row, hasRead stays 0 and durl stays null.
		case R.id.btn_go:
			btnGo.setVisibility(View.GONE);
			btnPase.setVisibility(View.VISIBLE);
			int hasRead = 0;
			String durl = null;
			String sql = "select dsize,durl from download where softId="+softId;
			Cursor cursor = dbAdapter.rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				hasRead = cursor.getInt(0);
				durl = cursor.getString(1);
				cursor.close();
			}
			Intent continueIntent = new Intent(getBaseContext(),
					DownloadService.class);
			continueIntent.putExtra("path", durl);
			continueIntent.putExtra("softId", softId);
			continueIntent.putExtra("name", packageName);
			continueIntent.putExtra("hasRead", hasRead);
			continueIntent.putExtra("flag", MarketConstants.DOWNLOAD_GO);
			startService(continueIntent);
			break;
		// Hides the progress layout at once and sends DOWNLOAD_CANCEL for this softId to
		// DownloadService.
		case R.id.btn_cancel:
			findViewById(R.id.layout_downloading).setVisibility(View.GONE);
			findViewById(R.id.layout_download).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
			Intent cancelIntent = new Intent(getBaseContext(),
					DownloadService.class);
			cancelIntent.putExtra("path", dPath);
			cancelIntent.putExtra("softId", softId);
			cancelIntent.putExtra("name", packageName);
			cancelIntent.putExtra("flag", MarketConstants.DOWNLOAD_CANCEL);
			startService(cancelIntent);
			break;
		case R.id.btn_install:
			AppUtils.installOrUpdateApk(this, mFile);
			break;
		// Deletes the local APK, clears the notification whose id is softId and drops the download
		// row, so the next resetBtn shows the plain download layout.
		case R.id.btn_delete:
			if (mFile != null && mFile.exists()) {
				mFile.delete();
			}
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(softId);
			dbAdapter.execSQL("delete from download where softId="+softId);
			findViewById(R.id.layout_downloading).setVisibility(View.GONE);
			findViewById(R.id.layout_download).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_show).setVisibility(View.GONE);
			findViewById(R.id.layout_install).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Requests a download path on a worker thread and reports to handler. Message 0 means failure,
	 * from either result 0 or any exception such as bad JSON. Message 1 follows a non-zero result,
	 * after dPath has been set from "data".
	 */
	private void download() {
		showDialog(null, "请求中...", null, null, false, null, null);
		new Thread() {
			@Override
			public void run() {
				try {
					List<NameValuePair> _params = new ArrayList<NameValuePair>();
					_params.add(new BasicNameValuePair("type", MarketConstants.TYPE_DOWNLOAD));
					_params.add(new BasicNameValuePair("softId", String.valueOf(softId)));
					String content = ServerAdapter.invokeServer(_params,
							MarketConstants.SERVER_URL + "market");
					JSONObject json = new JSONObject(content);
					int result = json.getInt("result");
					if (result == 0) {
						handler.sendMessage(handler.obtainMessage(0));
					} else {
						dPath = json.getString("data");
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(0));
				}
			}
		}.start();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views, even though messages come from the download thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Success: switches to the progress layout, records a new row with status
			// DOWNLOAD_DOWNLOAD and zero downloaded bytes, then starts DownloadService with the
			// path. The row is written before the service starts, so resetBtn finds it.
			if (msg.what == 1) {
				if (dialog != null) {
					dialog.dismiss();
				}
				findViewById(R.id.layout_downloading).setVisibility(
						View.VISIBLE);
				findViewById(R.id.layout_download).setVisibility(View.GONE);
				findViewById(R.id.layout_show).setVisibility(View.GONE);
				findViewById(R.id.layout_install).setVisibility(View.GONE);
				btnPase.setVisibility(View.VISIBLE);
				btnGo.setVisibility(View.GONE);
				String sql = "insert into download (softId,name,_package,version,spath,durl," +
						"iurl,status,dsize,ssize,size) values (?,?,?,?,?,?,?,?,?,?,?)";
				// The eleven values follow the column list in order; spath and iurl start empty,
				// dsize and the final size start at 0, and ssize takes the size text from the info
				// response.
				dbAdapter.execSQL(sql,new Object[]{softId,name,packageName,version,"",dPath,"",MarketConstants.DOWNLOAD_DOWNLOAD,0,size,0});
				Intent service = new Intent(getBaseContext(),
						DownloadService.class);
				service.putExtra("path", dPath);
				service.putExtra("softId", softId);
				service.putExtra("name", packageName);
				startService(service);
			} else if (msg.what == 0) {
				if (dialog != null) {
					dialog.dismiss();
				}
				Toast.makeText(ActivitySoftwareInfo.this, "下载出错,请稍后再试", Toast.LENGTH_SHORT).show();
				findViewById(R.id.layout_downloading).setVisibility(View.GONE);
				findViewById(R.id.layout_download).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_show).setVisibility(View.GONE);
				findViewById(R.id.layout_install).setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Unregisters both receivers registered in onCreate; they must stay paired, as unregistering a
	 * receiver never registered throws.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUninstallReceiver);
		unregisterReceiver(mInstallReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Loads the item details; btn_reload runs it again after a failure.
	 */
	class LoadInfoTask extends AsyncTask<Void, Void, JSONObject> {
		@Override
		protected void onPreExecute() {

		}

		/**
		 * Returns null on any network or parse error, which onPostExecute treats as a failure.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject json = null;
			try {
				List<NameValuePair> _params = new ArrayList<NameValuePair>();
				_params.add(new BasicNameValuePair("type", MarketConstants.TYPE_SOFTWARE_INFO));
				_params.add(new BasicNameValuePair("softId", String.valueOf(softId)));
				String content = ServerAdapter.invokeServer(_params,
						MarketConstants.SERVER_URL + "market");
				json = new JSONObject(content);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		/**
		 * Every key read here is required: a missing key throws JSONException, and the catch shows
		 * the reload layout just like a null response.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {
			if (json != null) {
				try {
					JSONObject data = json.getJSONObject("data");
					findViewById(R.id.load).setVisibility(View.GONE);
					findViewById(R.id.list).setVisibility(View.VISIBLE);
					name = data.getString("name");
					version = data.getString("version");
					String time = data.getString("time");
					size = data.getString("size");
					int count = data.getInt("count");
					comment = data.getInt("comment");
					int avg = data.getInt("avg");
					String remark = data.getString("remark");
					String icon = data.getString("icon");
					packageName = data.getString("package");
					Drawable d = null;
					// loadDrawable may return a cached drawable right away or null and call back
					// later; the placeholder set below shows until the callback replaces it.
					if (isShowIcon) {
						d = imageLoader.loadDrawable(icon,
								ActivitySoftwareInfo.this, isSaveIcon,
								new AsyncImageLoader.ImageCallback() {
									@Override
									public void imageLoaded(Drawable drawable,
											String imageUrl) {
										if (drawable == null) {
											tvIcon.setImageResource(R.drawable.icon_empty);
										} else {
											tvIcon.setImageDrawable(drawable);
										}
									}
								});
					}
					// With icons turned off, d stays null and the placeholder icon is always
					// shown.
					if (d == null) {
						tvIcon.setImageResource(R.drawable.icon_empty);
					} else {
						tvIcon.setImageDrawable(d);
					}
					tvName.setText(name);
					tvVersion.setText("版本:" + version);
					tvTime.setText(time);
					tvSize.setText("大小:" + size);
					tvCount.setText(count + "次下载");
					tvComment.setText(comment + "条评论");
					// avg picks one of six rating images; any value outside 0 to 5, such as -1 or
					// 7, shows the five-star image.
					switch (avg) {
					case 0:
						tvAvg.setImageResource(R.drawable.rating_0);
						break;
					case 1:
						tvAvg.setImageResource(R.drawable.rating_1);
						break;
					case 2:
						tvAvg.setImageResource(R.drawable.rating_2);
						break;
					case 3:
						tvAvg.setImageResource(R.drawable.rating_3);
						break;
					case 4:
						tvAvg.setImageResource(R.drawable.rating_4);
						break;
					case 5:
						tvAvg.setImageResource(R.drawable.rating_5);
						break;
					default:
						tvAvg.setImageResource(R.drawable.rating_5);
						break;
					}
					tvRemark.setText(remark);
					// mFile must be set before resetBtn so the install branch can compare file
					// length.
					mFile = apkFile(packageName);
					resetBtn();
				} catch (Exception e) {
					e.printStackTrace();
					findViewById(R.id.list).setVisibility(View.GONE);
					findViewById(R.id.load).setVisibility(View.GONE);
					findViewById(R.id.reload).setVisibility(View.VISIBLE);
				}
			} else {
				findViewById(R.id.list).setVisibility(View.GONE);
				findViewById(R.id.load).setVisibility(View.GONE);
				findViewById(R.id.reload).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds SDCARD + "soft/" + packageName + ".apk" and returns it only when its canonical path
	 * lies inside the canonical soft directory. A name such as "../x" resolves outside it and
	 * returns null, as does an IOException.
	 */
	private static File apkFile(String packageName) {
		File file = new File(MarketConstants.SDCARD+"soft/"+packageName+".apk");
		try {
			String base = new File(MarketConstants.SDCARD+"soft/").getCanonicalPath();
			// Appending the separator stops a sibling directory whose name merely starts with
			// "soft" from passing the prefix test.
			if (file.getCanonicalPath().startsWith(base + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rebuilds the layouts on every return, so a download, install or removal that happened while
	 * the screen was hidden is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		resetBtn();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Loads screenshot URLs from the server's "data" array; on failure it returns null and the
	 * photo loading view stays visible.
	 */
	class LoadPhotosTask extends AsyncTask<Void, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray jsonArray = null;
			try {
				List<NameValuePair> _params = new ArrayList<NameValuePair>();
				_params.add(new BasicNameValuePair("type", MarketConstants.TYPE_SOFTWARE_PHOTOS));
				_params.add(new BasicNameValuePair("softId", String.valueOf(softId)));
				String content = ServerAdapter.invokeServer(_params,
						MarketConstants.SERVER_URL + "market");
				jsonArray = new JSONObject(content).getJSONArray("data");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return jsonArray;
		}

		/**
		 * An empty array shows a no-screenshots message instead of an adapter.
		 */
		@Override
		protected void onPostExecute(JSONArray array) {
			if (array != null) {
				photo_length = array.length();
				findViewById(R.id.photoload).setVisibility(View.GONE);
				TextView photoMsg = (TextView) findViewById(R.id.photo_msg);
				// GalleryAdapter gets the whole array together with the cell size worked out in
				// onCreate.
				if (photo_length != 0) {
					GalleryAdapter adapter = new GalleryAdapter(
							ActivitySoftwareInfo.this, array, width, height);
					gallery.setAdapter(adapter);
				} else {
					photoMsg.setVisibility(View.VISIBLE);
					photoMsg.setText("暂无截图");
				}

			}
		}
	}

	/**
	 * Closes the screen when this item's package is removed; before the info loads packageName is
	 * null, so every removal is ignored.
	 */
	private class UninstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (packageName != null
					&& ("package:" + packageName).equals(intent
							.getDataString())) {
				finish();
			}
		}
	}

	/**
	 * On install of this item's package, drops its download row and notification and switches to
	 * the open/uninstall layout.
	 */
	public class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The adapter is fetched again and the database must be open before the delete runs;
			// otherwise the broadcast is ignored.
			dbAdapter = application.getDBAdapter();
			if (("package:" + packageName).equals(intent.getDataString())
					&& dbAdapter.getDatabase().isOpen()) {
				NotificationManager nm = (NotificationManager) context
						.getSystemService(NOTIFICATION_SERVICE);
				String sql = "delete from download where softId=?";
				dbAdapter.execSQL(sql, new Object[] { softId });
				nm.cancel(softId);
				// Sets the layouts directly to the installed state without querying the row that
				// was just deleted.
				findViewById(R.id.layout_downloading).setVisibility(View.GONE);
				findViewById(R.id.layout_download).setVisibility(View.GONE);
				findViewById(R.id.layout_show).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_install).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
