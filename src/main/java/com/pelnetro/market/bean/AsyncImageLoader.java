/*
 * Loads an icon Drawable for a URL from three places in turn: a memory map of soft references,
 * then a file under the SD card icon folder named after the URL's last path segment, then a
 * download on a new thread. A hit in the first two places is returned directly. A download makes
 * loadDrawable return null at once and later hands its result, possibly null, to the caller's
 * ImageCallback on the thread that called loadDrawable. With isSaveIcon set, a download also
 * writes the icon as PNG to that same file.
 */
package com.pelnetro.market.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.pelnetro.market.util.MarketConstants;
import com.pelnetro.market.util.MarketUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载图片的方式，是下载好了图片，保存在SDCARD，然后显示图片 采用异步机制是为了列表显示平稳
 * 
 */
public class AsyncImageLoader {

	/**
	 * Synchronized because the download thread writes entries while the calling thread reads them;
	 * soft references let the garbage collector reclaim pictures under memory pressure.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	/**
	 * 加载drawable
	 * 
	 * @param imageUrl
	 *            图像url地址
	 * @param context
	 * @param isSaveIcon
	 *            是否保存图标
	 * @param callback
	 *            下载图片完成回调类
	 * @return Drawable
	 */
	public Drawable loadDrawable(final String imageUrl, final Context context,
			final boolean isSaveIcon, final ImageCallback callback) {
		if (imageCache.containsKey(imageUrl)) {
			System.out.println("AsyncImageLoader imageUrl地址为：："+imageUrl);
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// A cleared reference, or one stored after a failed download, falls through to the SD
			// card and a new download.
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		// 附加，有SDCARD的话，从SDCARD上拿图片
		if (MarketUtils.checkSDCard()) {
			// The name is the text after the last slash, so "a/b/c.png" gives "c.png", and a URL
			// without a slash uses the whole string. A file read here is not put in the memory
			// map.
			final File file = new File(MarketConstants.SDCARD + "icon/"
					+ imageUrl.substring(imageUrl.lastIndexOf("/") + 1, imageUrl.length()));
			if (file.exists()) {
				System.out.println("AsyncImageLoader file.getAbsolutePath()：："+file.getAbsolutePath());
				Bitmap bitmap = BitmapFactory.decodeFile(file
						.getAbsolutePath());
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				return bd;
			}
		}

		// The Handler is created on the calling thread, so the callback runs there, and that
		// thread needs a Looper.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, context,
						isSaveIcon);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();

		return null;
	}

	/**
	 * 加载图像从url
	 * 
	 * @param url
	 * @param context
	 * @param isSaveIcon
	 *            :是否保存图标
	 * @return Drawable
	 */
	protected Drawable loadImageFromUrl(String url, Context context,
			boolean isSaveIcon) {
		Drawable drawable = null;
		try {
			if (!url.equals("null")&&!url.equals("")) {
				InputStream in = new URL(MarketConstants.DOWN_SERVER_URL + "upload/icon/"
						+ url).openStream();
				try {
					drawable = Drawable.createFromStream(in, "src");
				} finally {
					in.close();
				}
				if (drawable != null && isSaveIcon) {
					if (MarketUtils.checkSDCard()) {
						// 缓存到SDCARD
						File iconFile = new File(MarketConstants.SDCARD
								+ "icon/"
								+ url.substring(url.lastIndexOf("/") + 1,
										url.length()));

						if (!iconFile.exists()) {
							iconFile.getParentFile().mkdirs();
							iconFile.createNewFile();
						}
						Bitmap bitMap = ((BitmapDrawable) drawable).getBitmap();
						BufferedOutputStream bs = new BufferedOutputStream(
								new FileOutputStream(iconFile));
						try {
							bitMap.compress(Bitmap.CompressFormat.PNG, 100, bs);
							bs.flush();
						} finally {
							bs.close();
						}
					}
				}
			} else {
				System.out.println("AsyncImageLoader imageUrl地址为：："+url);
				drawable=null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			drawable = null;
		}
		return drawable;
	}

	/**
	 * 图片下载完成的回调类
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

}
