/*
 * Plain holder for one payment record: account, amount, network pay type and network order number.
 */
package com.galletor.yikouguo.view.my.account.pay;

public class RecordeInfo {
	 public String account;
	 public String money;
	 public int netPayType;
	 public String orderNo; //网络支付订单号

}
