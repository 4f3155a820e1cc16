/*
 * Feeds a Gallery with one ImageView per URL string in a JSON array, loading each picture through
 * AsyncImageLoader. getView shows a cached or SD card picture at once when the loader returns one,
 * and otherwise shows a placeholder. The loader's callback later finds the view again by its URL
 * tag and sets the downloaded picture or an empty-photo image. Each new view gets the width,
 * height and background captured in the constructor.
 */
package com.pelnetro.market.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.pelnetro.market.R;
import com.pelnetro.market.bean.AsyncImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private JSONArray imgArray;

	private int mWidth;
	private int mHeight;
	private int mGalleryBackground;
	private AsyncImageLoader imageLoader;

	public GalleryAdapter(Context c, JSONArray arr, int w, int h) {
		mContext = c;
		imgArray = arr;
		mWidth = w;
		mHeight = h;
		TypedArray a = mContext
				.obtainStyledAttributes(R.styleable.Gallery);
		// first attribute of the Gallery styleable: the item background
		mGalleryBackground = a.getResourceId(0, 0);
		a.recycle();

		imageLoader = new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		return imgArray.length();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(mContext);
			try {
				String url = imgArray.getString(position);
				imageView.setTag(url);
				Drawable drawable = imageLoader.loadDrawable(url, mContext,
						false, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								// The view is looked up through the parent by tag because the
								// callback runs later, when the view may have left the gallery;
								// then nothing is set.
								ImageView imageViewByTag = (ImageView) parent
										.findViewWithTag(imageUrl);

								if (imageViewByTag != null) {
									if (imageDrawable != null) {
										imageViewByTag
												.setImageDrawable(imageDrawable);
									} else {
										imageViewByTag
												.setImageResource(R.drawable.photo_empty);
									}
								}
							}
						});
				if (drawable == null) {
					imageView.setImageResource(R.drawable.photo_load);
				} else {
					imageView.setImageDrawable(drawable);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.icon_empty);
			}

			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
			imageView.setBackgroundResource(mGalleryBackground);
		}
		return imageView;
	}

	/**
	 * Halves per step away from the centre: offset 0 gives 1.0, offset -1 or 1 gives 0.5, and
	 * offset 3 gives 0.125; focused does not change the result.
	 */
	public float getScale(boolean focused, int offset) {
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

}
