package com.galletor.yikouguo.view.my.account.pay;

import android.app.Activity;
import android.widget.Toast;

import com.galletor.yikouguo.tools.Logger;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 微信支付。genPayReq hands the server's prepay parameters (JSON: appid, partnerid, prepayid,
 * noncestr, timestamp, package, sign) to the WeChat API. A request that cannot be sent is reported
 * as Fiap reports a failed payment.
 */
public class W_pay {
	private static final String TAG = "W_pay";

	private Activity mActivity;
	private boolean isrecharge;

	public W_pay(Activity mAct, boolean recharge) {
		this.mActivity = mAct;
		this.isrecharge = recharge;
	}

	public void genPayReq(String data) {
		Logger.i(TAG, "genPayReq recharge:" + isrecharge);
		PayReq req = new PayReq();
		try {
			JSONObject json = new JSONObject(data);
			req.appId = json.getString("appid");
			req.partnerId = json.getString("partnerid");
			req.prepayId = json.getString("prepayid");
			req.nonceStr = json.getString("noncestr");
			req.timeStamp = json.getString("timestamp");
			req.packageValue = json.getString("package");
			req.sign = json.getString("sign");
		} catch (JSONException e) {
			e.printStackTrace();
			payFailed();
			return;
		}
		IWXAPI api = WXAPIFactory.createWXAPI(mActivity, null);
		api.registerApp(req.appId);
		if (!api.sendReq(req)) {
			payFailed();
		}
	}

	/** 支付失败：同 Fiap 的失败分支（充值失败不通知订单界面） */
	private void payFailed() {
		Toast.makeText(mActivity, "支付失败", Toast.LENGTH_SHORT).show();
		if (!isrecharge)
			EventBus.getDefault().post("suc", "tag_cancel_pay");
	}
}
