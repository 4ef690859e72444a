package com.galletor.yikouguo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Msg;
import com.galletor.yikouguo.dao.MsgDaoImpl;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * 消息服务：started after each sign-in, it fetches the signed-in user's new messages and stores
 * them unread in t_msg, the cache the message screen shows. One fetch a start, then it stops.
 */
public class MsgService extends Service {
	private static final String TAG = "MsgService";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String openId = BaseActivity.getCode(this);
		if (openId == null || openId.equals("")) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// the message screen keys the cache by the user's id; a session's id and open id agree
		User user = CommParam.getInstance().getUserInfo();
		final String uid = user != null && user.getId() != null ? user.getId() : openId;
		RequestParams params = new RequestParams();
		params.put("open_id", openId);
		new MHandler(this, FinalVarible.GETURL_MESSAGELIST, params, false,
				null, null, false, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						if (message.what == 0) {
							saveMsgs(message.getData().getString("data"), uid);
						}
						stopSelf(startId);
					}
				});
		return START_NOT_STICKY;
	}

	/** 新消息存为未读（state 1） */
	private void saveMsgs(String datastring, String uid) {
		if (datastring == null || datastring.equals(""))
			return;
		List<Msg> msgs;
		try {
			msgs = new Gson().fromJson(datastring, new TypeToken<List<Msg>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			return;
		}
		if (msgs == null)
			return;
		MsgDaoImpl msgDao = new MsgDaoImpl(this);
		for (Msg msg : msgs) {
			msg.setUid(uid);
			msg.setState(1);
			msgDao.insert(msg);
		}
		Logger.i(TAG, "saved " + msgs.size() + " messages");
	}
}
