/*
 * Holds one DBAdapter for the process, created on first request; the method is synchronized so two
 * threads can't create two of them.
 */
package com.pelnetro.market.util;

import android.app.Application;

import com.pelnetro.market.db.DBAdapter;

public class MarketApplication extends Application {

	private DBAdapter dbAdapter;

	/** 整个应用共用一个数据库连接 */
	public synchronized DBAdapter getDBAdapter() {
		if (dbAdapter == null) {
			dbAdapter = new DBAdapter(this);
		}
		return dbAdapter;
	}
}
