/*
 * Runs an Alipay SDK payment on a worker thread and hands the raw result string to MyHandler,
 * which runs on the Looper of the thread that built this Fiap. The handler reads the result
 * status, shows a toast and posts an EventBus event. The recharge flag given to the constructor
 * picks the success event tag, and decides whether a non-success posts tag_cancel_pay. The handler
 * holds the activity only weakly.
 */
package com.galletor.yikouguo.view.my.account.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.galletor.yikouguo.tools.Logger;

import java.lang.ref.WeakReference;

import org.simple.eventbus.EventBus;

public class Fiap { 
	 
 	 /**
 	  * Message code for a finished pay call; its obj is the raw result string that the handler
 	  * parses.
 	  */
 	 private static final int SDK_PAY_FLAG = 1; 
 
 	 private static final int SDK_CHECK_FLAG = 2; 
 
 	 private MyHandler myHandler; 
 	Activity mActivity = null;
	 public  Fiap(Activity mAct,boolean recharge) {
		 this.mActivity = mAct;
		// A no-argument Handler binds to the constructing thread's Looper, so results sent from
		// the pay thread are handled there.
		myHandler = new MyHandler(mActivity, recharge);
	}


 	 /** 
 	  * call alipay sdk pay. 调用SDK支付
 	  */ 
 	 public void pay(final String data) { 
 	    // PayTask.pay blocks until the payment flow ends, so it runs off the calling thread.
 	    Runnable payRunnable = new Runnable() { 
 
 			 @Override 
 			 public void run() { 
 			  // 构造PayTask 对象 
 				 PayTask alipay = new PayTask(mActivity); 
 				 // 调用支付接口，获取支付结果 
 				 String result = alipay.pay(data); 
 				 Message msg = new Message(); 
 				    msg.what = SDK_PAY_FLAG; 
 				   msg.obj = result; 
 				   // Passing the result through the handler keeps toasts and finish() off the
 				   // worker thread.
 				   myHandler.sendMessage(msg); 
 			 } 
 		  }; 
 
 				  // 必须异步调用 
 				 Thread payThread = new Thread(payRunnable); 
 				 payThread.start(); 
 				 } 
 
	 /**
	  * Static with a weak reference, so a queued message does not keep the activity alive.
	  */
	 static class MyHandler extends Handler {  
		 WeakReference<Activity> mActivity; 
		 boolean isrecharge = false;
		 MyHandler(Activity activity, boolean isrecommend) {  
			 mActivity = new WeakReference<Activity>(activity);  
			 this.isrecharge = isrecommend;
		 }  
		
		 @Override  
		 public void handleMessage(Message msg) {  
			 Activity theActivity = mActivity.get();  
		  switch (msg.what) { 
		  case SDK_PAY_FLAG: { 
		   A_PayResult APayResult = new A_PayResult((String) msg.obj);
	        // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
	        String resultInfo = APayResult.getResult();
	        String resultStatus = APayResult.getResultStatus();
	         // 判断resultStatus 为“9000”则代表支付成功
	         if (TextUtils.equals(resultStatus, "9000")) {
	           	 Toast.makeText(theActivity, "支付成功", Toast.LENGTH_SHORT).show();
	        	 
	        	if(isrecharge) {
	        		 // The tag is spelled "recharege_refresh"; subscribers must use exactly this
	        		 // spelling to receive it.
	        		 EventBus.getDefault().post("suc", "recharege_refresh");
	        		 Logger.i("FIAP", "recharge_suc");
	        	}else {
		             EventBus.getDefault().post("suc", "tag_fresh_orderdetail");
	        	}
	         
	             theActivity.finish();
	         } else {
	        	if (TextUtils.equals(resultStatus, "8000")) {
	       		    Toast.makeText(theActivity, "支付结果确认中", Toast.LENGTH_SHORT).show();
					      
				   } else {
			           // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
			           Toast.makeText(theActivity, "支付失败", Toast.LENGTH_SHORT).show();
		
				   }
	     		  // For order payments, both the 8000 "confirming" case and any other failure post
	     		  // tag_cancel_pay; recharges post nothing here.
	     		  if (!isrecharge)
	     			  EventBus.getDefault().post("suc", "tag_cancel_pay");
	         }

		  break; 

		  } 

		   case SDK_CHECK_FLAG: { 

		   Toast.makeText(theActivity, "检查结果为：" + msg.obj, 

		     Toast.LENGTH_SHORT).show(); 

		   break; 

		  } 

		   default: 

		   break; 

		  } 

		 } 

		 }

}
