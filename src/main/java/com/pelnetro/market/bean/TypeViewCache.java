/*
 * Holds a category row view and finds its name, remark and icon children on first request, keeping
 * each result so later calls skip findViewById.
 */
package com.pelnetro.market.bean;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.market.R;

public class TypeViewCache {

	private View baseView;
	private TextView name;
	private TextView remark;
    private ImageView icon;

    public TypeViewCache(View baseView) {
        this.baseView = baseView;
    }

    public TextView getName() {
        // A child missing from the layout stays null, so it is searched again on each call.
        if (name == null) {
            name = (TextView) baseView.findViewById(R.id.name);
        }
        return name;
    }

    public TextView getRemark() {
        if (remark == null) {
        	remark = (TextView) baseView.findViewById(R.id.remark);
        }
        return remark;
    }

    public ImageView getIcon() {
        if (icon == null) {
            icon = (ImageView) baseView.findViewById(R.id.icon);
        }
        return icon;
    }
}
