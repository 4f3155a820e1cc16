package com.pelnetro.market.bean;

import android.graphics.drawable.Drawable;

/**
 * Plain holder of display fields for one application entry. Fields are written directly and have
 * no logic.
 */
public class ApplicationInfo {

    /**
     * A title which is used to display for icon
     */
    public CharSequence title;

    /**
     * The icon drawable
     */
    public Drawable icon;

    /**
     * The position in the list.
     */
    public int position;
    /**
     * 版本
     */
    public CharSequence version;

    /**
     * 软件包名
     */
    public String packageName;
    /**
     * 是否被过滤
     */
    public boolean filtered;
}
