/*
 * Stand-in for Alipay's SDK (com.alipay.sdk.app.PayTask). There is no Alipay client behind it:
 * every payment answers unpaid, with the result string of a payment the user cancelled.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Called off the main thread; returns "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={操作已经取消。};result={}";
	}
}
