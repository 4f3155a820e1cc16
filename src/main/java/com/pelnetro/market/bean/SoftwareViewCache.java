/*
 * Holds a software row view and looks up its name, developer, icon and rating children lazily, so
 * each findViewById runs at most once per child that is found.
 */
package com.pelnetro.market.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.market.R;

public class SoftwareViewCache {

	private View baseView;
    private TextView name;
    private TextView develope;
    private ImageView icon;
    private ImageView avg;

    /**
     * Every getter searches only this view, so the cached children belong to it for the cache's
     * lifetime.
     */
    public SoftwareViewCache(View baseView) {
        this.baseView = baseView;
    }

    public TextView getName() {
        if (name == null) {
            name = (TextView) baseView.findViewById(R.id.name);
        }
        return name;
    }

    public TextView getDevelope() {
        if (develope == null) {
        	develope = (TextView) baseView.findViewById(R.id.develope);
        }
        return develope;
    }

    public ImageView getIcon() {
        if (icon == null) {
            icon = (ImageView) baseView.findViewById(R.id.icon);
        }
        return icon;
    }
    
    public ImageView getAvg() {
        if (avg == null) {
            avg = (ImageView) baseView.findViewById(R.id.avg);
        }
        return avg;
    }
}
