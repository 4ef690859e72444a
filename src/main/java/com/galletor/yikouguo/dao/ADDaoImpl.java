/*
 * A DAO for the AD entity; each instance builds its own DBHelper.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class ADDaoImpl extends BaseDaoImpl<AD> {

    public ADDaoImpl(Context context) {
        super(new DBHelper(context));
    }

}
