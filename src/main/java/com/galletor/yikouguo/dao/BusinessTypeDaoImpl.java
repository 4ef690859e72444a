/*
 * A DAO for BusinessType rows; each instance builds its own DBHelper from the Context.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class BusinessTypeDaoImpl extends BaseDaoImpl<BusinessType> {

	public BusinessTypeDaoImpl(Context context) {
		super(new DBHelper(context));
	}

}
