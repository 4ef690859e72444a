/*
 * A DAO for Site rows in t_site, with its own DBHelper per instance.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class SiteDaoImpl extends BaseDaoImpl<Site> {

	public SiteDaoImpl(Context context) {
		super(new DBHelper(context));
	}

}
