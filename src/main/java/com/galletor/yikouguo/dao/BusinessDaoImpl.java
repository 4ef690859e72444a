/*
 * A DAO for Business rows in t_ad_collect; each instance opens its own DBHelper.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class BusinessDaoImpl extends BaseDaoImpl<Business> {

	public BusinessDaoImpl(Context context) {
		super(new DBHelper(context));
	}

}
