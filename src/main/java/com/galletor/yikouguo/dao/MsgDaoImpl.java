/*
 * A DAO for Msg rows; each instance builds its own DBHelper from the given Context.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

public class MsgDaoImpl extends BaseDaoImpl<Msg> {

    public MsgDaoImpl(Context context) {
        super(new DBHelper(context));
    }

}
