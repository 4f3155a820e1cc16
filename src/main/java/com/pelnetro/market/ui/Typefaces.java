/*
 * Caches Typefaces by asset path so each font asset is loaded only once. The synchronized block
 * makes the lookup and the store a single step, so two threads can't both create the same font.
 */
package com.pelnetro.market.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * 字体缓存：每个资源字体只创建一次
 */
public class Typefaces {

	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context context, String assetPath) {
		synchronized (cache) {
			Typeface typeface = cache.get(assetPath);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
				cache.put(assetPath, typeface);
			}
			return typeface;
		}
	}
}
