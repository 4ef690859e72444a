/*
 * Shows one order's details and offers the actions its status allows. initWidget takes the order
 * handed over through the CommParam temp slot and clears that slot. It draws the order at once
 * with showOrderInfo, then asks the server for a fresh copy through method_orderDetail, which
 * replaces order and redraws it on success. showOrderInfo also computes the order's year and
 * month, which every request sends, so the button handlers rely on it having drawn the current
 * order. The two buttons change meaning with the order status, onClick switches on the same status
 * to pick the request, and events tagged tag_freshorder or tag_fresh_orderdetail reload the order.
 */
package com.galletor.yikouguo.view.order;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.Logger;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.my.address.Address;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;

import org.simple.eventbus.Subscriber;

public class OrderDetailActivity extends BaseActivity {
	private TextView tv_ordernum,tv_order_paymethod,tv_order_time,tv_order_deliverytime,tv_order_pay_status;
	private TextView tv_contact,tv_detailaddr,tv_r_contacttel;
	private TextView tv_contact2,tv_detailaddr2,tv_r_contacttel2;
	private TextView tv_servicemoney,tv_totalprice,tv_goodsmoney;
	
	private TextView title_bar,tv_content;
	private Button button1,button2;
	private LinearLayout ll_dishesshow,ll_remark;
	private Order order;
	/**
	 * Calendar year and 1-based month of the order's creation time, set only by showOrderInfo and
	 * sent as strings with every order request; they stay 0 while no order has been drawn.
	 */
	private int order_year,order_month;
	
	private String TAG=OrderDetailActivity.class.getSimpleName();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void initHeaderBar() {
		title_bar=(TextView) findViewById(R.id.bar_title);
		title_bar.setText(getString(R.string.order_detail));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.i(TAG, "onRestoreInstanceState");
		// Puts back the order and user id saved by onSaveInstanceState, so a re-created screen can
		// draw and act on the order even though initWidget found the temp slot already cleared.
		if(savedInstanceState.containsKey("data")){
			order=(Order) savedInstanceState.getSerializable("data");
			if(order!=null){
				showOrderInfo();
			}
		}
		if(savedInstanceState.containsKey("data2")){
			CommParam.getInstance().setUid(savedInstanceState.getString("data2"));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.i(TAG, "onSaveInstanceState");
		// The order goes in as a Serializable and the user id is stored beside it, so both can be
		// restored when the screen is re-created.
		outState.putSerializable("data", order);
		outState.putSerializable("data2", CommParam.getInstance().getUid());
		super.onSaveInstanceState(outState);
	}
	@Override
	public void initWidget() {
		setContentLayout(R.layout.activity_order);
		button1=(Button) findViewById(R.id.btn_handle1);
		button2=(Button) findViewById(R.id.btn_handle2);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		tv_ordernum=(TextView) findViewById(R.id.tv_ordernum);
		tv_order_time=(TextView) findViewById(R.id.tv_order_time);
		tv_order_paymethod=(TextView) findViewById(R.id.tv_order_paymethod);
		tv_order_deliverytime=(TextView) findViewById(R.id.tv_delivery_time);
		tv_order_pay_status=(TextView) findViewById(R.id.tv_order_pay_status);
		
		tv_contact2=(TextView) findViewById(R.id.tv_contact2);
		tv_detailaddr2=(TextView) findViewById(R.id.tv_detailaddr2);
		tv_r_contacttel2=(TextView) findViewById(R.id.tv_r_contacttel2);
		
		tv_contact=(TextView) findViewById(R.id.tv_contact);
		tv_detailaddr=(TextView) findViewById(R.id.tv_detailaddr);
		tv_r_contacttel=(TextView) findViewById(R.id.tv_r_contacttel);
		tv_r_contacttel.setOnClickListener(this);
		ll_dishesshow=(LinearLayout) findViewById(R.id.ll_dishesshow2);
		findViewById(R.id.ll_dishesshow).setOnClickListener(this);
		ll_dishesshow.setOnClickListener(this);
		ll_remark=(LinearLayout) findViewById(R.id.ll_remark);
		tv_content=(TextView) findViewById(R.id.tv_content);
		
		tv_goodsmoney=(TextView) findViewById(R.id.tv_goodsmoney);
		tv_servicemoney=(TextView) findViewById(R.id.tv_servicemoney);
		tv_totalprice=(TextView) findViewById(R.id.tv_totalprice);
		
		// The slot is emptied right after reading so no later screen picks up this order by
		// mistake; the order is drawn from this copy first and then refreshed from the server.
		order=(Order) CommParam.getInstance().getTempObjec();
		CommParam.getInstance().setTempObjec(null);
		showOrderInfo();
		method_orderDetail();
	}
	private void showOrderInfo(){
		if(order!=null){
			// Both buttons are shown again before the status switch below, because that switch
			// only hides the ones a status does not use; without this, a button hidden for an
			// earlier status would stay hidden after a refresh.
			button2.setVisibility(View.VISIBLE);
			button1.setVisibility(View.VISIBLE);
			tv_ordernum.setText(StringUtil.setStringArgument(order.getOrderNo()));
			String deliverytime=DateFormat.getDateForSeconds(order.getDeliveryTime(), getString(R.string.dateformat42));
			tv_order_deliverytime.setText(deliverytime);
			String ordertime=DateFormat.getDateForSeconds(order.getCreateTime(), getString(R.string.dateformat42));
			tv_order_time.setText(ordertime);
			long createtime=order.getCreateTime();
			Calendar calendar=Calendar.getInstance();
			// The creation time is read as milliseconds here; Calendar.MONTH is zero-based, so 1
			// is added, and a March creation time gives order_month 3.
			calendar.setTimeInMillis(createtime);
			order_year=calendar.get(Calendar.YEAR);
			order_month=calendar.get(Calendar.MONTH)+1;
			//			  0 货到付款、1 在线支付、2 虚拟账户支付、3 在线支付+积分支付、4 货到付款+积分支付、5 虚拟账户支付+积分支付	
			int paytype=order.getPayType();
			// For pay types 1 and 3, a net pay type of 1 selects alipay_pay and any other value
			// selects wechat_pay; pay types outside 0 to 5 leave the text as it was.
			switch (paytype) {
			case 0:
				tv_order_paymethod.setText(R.string.huodaofukuan);
				break;
			case 1:
				if(order.getNetPayType()==1)
					tv_order_paymethod.setText(R.string.alipay_pay);
				else tv_order_paymethod.setText(R.string.wechat_pay);
				break;
			case 2:
				tv_order_paymethod.setText(R.string.xunizhanghuzhifu);
				break;
			case 3:
				if(order.getNetPayType()==1)
					tv_order_paymethod.setText(getString(R.string.alipay_pay)+"+"+getString(R.string.jifen));
				else tv_order_paymethod.setText(getString(R.string.wechat_pay)+"+"+getString(R.string.jifen));
				break;
			case 4:
				tv_order_paymethod.setText(getString(R.string.huodaofukuan)+"+"+getString(R.string.jifen));
				break;
			case 5:
				tv_order_paymethod.setText(getString(R.string.xunizhanghuzhifu)+"+"+getString(R.string.jifen));
				break;
			}
			int paystatus=order.getPayStatus();
			// 1 支付失败、 3 支付成功	
			switch(paystatus){
			case 1:
				tv_order_pay_status.setText(R.string.pay_wrong);
				break;
			case 3:
				tv_order_pay_status.setText(R.string.pay_ok);
				break;
			}
			// When the address or business is missing, those fields keep their previous text.
			if(order.getAddress()!=null){
				Address address=order.getAddress();
				tv_contact2.setText(address.getName());
				tv_detailaddr2.setText(address.getSiteName()+","+address.getAddress());
				tv_r_contacttel2.setText(address.getPhoneNum());
			}
			if(order.getBusiness()!=null){
				Business business=order.getBusiness();
				tv_contact.setText(StringUtil.setStringArgument(business.name));
				tv_detailaddr.setText(StringUtil.setStringArgument(business.address));
				tv_r_contacttel.setText(R.string.kefu_tel2);
			}
			// Old goods rows are removed first so a refresh does not add the same rows twice.
			ll_dishesshow.removeAllViews();
			HelperUtil.showGoods(OrderDetailActivity.this, ll_dishesshow, order.getOrdersGoods());
			ll_dishesshow.setOnClickListener(this);
			if(!order.getRemarks().equals(""))ll_remark.setVisibility(View.VISIBLE);
			else  ll_remark.setVisibility(View.GONE);
			tv_content.setText(order.getRemarks());
			// The goods amount is the residual amount minus the transport money, e.g. 25.5 minus 3
			// gives 22.5 before getTwoDecimal formats it.
			float goodsmoney=order.getResidualAmount()-order.getTransportMoney();
			tv_goodsmoney.setText(getString(R.string.price_unit_doller)+HelperUtil.getTwoDecimal(goodsmoney));
			tv_servicemoney.setText(getString(R.string.price_unit_doller)+order.getTransportMoney());
			// The discount is the residual amount minus the amount paid, e.g. 25.5 minus 20 gives
			// 5.5. It is shown in parentheses after the paid total.
			float youhuimongy=order.getResidualAmount()-order.getPayAmount();
			String youhuijine="("+String.format(getString(R.string.orderdisn_youhui), HelperUtil.getTwoDecimal(youhuimongy))+")";
			String showtotal=getString(R.string.price_unit_doller)+order.getPayAmount()+youhuijine;
			// Only the text from the start of the discount part to the end is recoloured in
			// theme_red, leaving the paid total in its normal colour.
			int start=showtotal.indexOf(youhuijine);
			tv_totalprice.setText(showtotal);
			HelperUtil.changeTextpartColor(tv_totalprice,
					getResources().getColor(R.color.theme_red),
					start,showtotal.length());
			
			// Status 8 makes button2 unclickable, so it is reset here; otherwise a refresh from
			// status 8 to another status would leave it disabled.
			button2.setClickable(true);
			// Sets the title and button texts for each known status. Status values not listed,
			// such as 1 or 5, keep the header title and leave both buttons visible with their
			// previous texts.
			switch (order.getStatus()) {
			case 0:
				title_bar.setText(R.string.pay_no);
				button1.setText(getString(R.string.order_to_pay));
				button2.setText(getString(R.string.cancel_order));
				break;
			case 2:
				title_bar.setText(R.string.wait_rec);
				button2.setVisibility(View.GONE);
				button1.setText(R.string.cancel_order);
				break;
			case 3:
				title_bar.setText(R.string.prepare_ing);
				button1.setVisibility(View.GONE);
				// Pay types 0 and 4 get contact_serivice and the others get apply_to_money;
				// onClick makes the same split for status 3.
				if(paytype==0||paytype==4){
					button2.setText(R.string.contact_serivice);
				}else{
					button2.setText(R.string.apply_to_money);
				}
				break;
			case 4:
				title_bar.setText(R.string.delivery_ing);
				if(paytype==0||paytype==4){
					button2.setVisibility(View.GONE);
					button1.setVisibility(View.GONE);
				}else{
					button2.setVisibility(View.GONE);
					button1.setText(getString(R.string.order_sure_to_arrive));
				}
				break;
			case 6:
				title_bar.setText(R.string.new_order_finish1);
				button1.setText(R.string.assessment_now);
				button2.setVisibility(View.GONE);
				break;
			case 7:
				title_bar.setText(R.string.new_order_finish2);
				button2.setVisibility(View.GONE);
				button1.setText(R.string.delete_order);
				break;
			case 8:
				//退款
				title_bar.setText(R.string.tuikuang_ing);
				button1.setVisibility(View.GONE);
				button2.setText(R.string.handle_ing);
				button2.setClickable(false);
				break;
			case 9:
				//退款完成
				title_bar.setText(R.string.tuikuang_over);
				button2.setVisibility(View.GONE);
				button1.setText(R.string.delete_order);
				break;
			case 10:
				//订单已取消
				title_bar.setText("订单已取消");
				button2.setVisibility(View.GONE);
				button1.setText(R.string.delete_order);
				break;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_r_contacttel:
			// A call is placed only when the field has text; it holds kefu_tel2 once a business
			// has been shown.
			if(!tv_r_contacttel.getText().equals("")){
				SystemUtil.callTel(OrderDetailActivity.this,tv_r_contacttel.getText().toString().trim());
			}
			break;
		case R.id.ll_dishesshow:
		case R.id.ll_dishesshow2:
			// The goods are handed to OrderDishesShowActivity through the temp slot, and the
			// "flat" extra tells it to read them from there rather than from the current dish
			// selection.
			Intent intent=new Intent(OrderDetailActivity.this, OrderDishesShowActivity.class);
			intent.putExtra("flat", 1);
			CommParam.getInstance().setTempObjec(order.getOrdersGoods());
			startActivity(intent);
			break;
		case R.id.btn_handle1:
			// This switch must stay in step with the labels set in showOrderInfo. Status 0 pays, 2
			// cancels, 4 confirms receipt, 6 opens the assessment, and 7, 9 and 10 delete.
			switch (order.getStatus()) {
			case 0:
				HttpMethodUtil.method_pay_Now(OrderDetailActivity.this, getCode(), order
						, ""+order_year,""+order_month);
				break;
			case 2:
				//取消订单
				new DialogUtil(OrderDetailActivity.this).commonDialog2(2,
						null,
						getString(R.string.cancel),
						getString(R.string.sure), null, 
						getString(R.string.area_you_sure_to_cancle_order), new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int whichButton) {
								// Only whichButton 2 sends the request; any other choice does
								// nothing.
								if (whichButton == 2) {
									// Requests status "10", the value that showOrderInfo draws as
									// a cancelled order with a delete button.
									HttpMethodUtil.method_ModifyOrderStatus(OrderDetailActivity.this,"10" ,
											order.getId(), ""+order_year, ""+order_month);
								}
							}
						});
				break;
			case 4:
				//确认到账
				new DialogUtil(OrderDetailActivity.this).commonDialog2(2,
						null,
						getString(R.string.cancel),
						getString(R.string.sure), null, 
						getString(R.string.are_you_sure_to_rec_goods), new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int whichButton) {
								if (whichButton == 2) {
									HttpMethodUtil.method_ModifyOrderStatus(OrderDetailActivity.this, "5",
											order.getId(), ""+order_year, ""+order_month);
								}
							}	
						});
				break;
			case 6:
				// The assessment screen receives the order id, year, month and business name as
				// the string extras data1 to data4.
				Intent assementintent=new Intent(OrderDetailActivity.this, Order_AssessmentActivity.class);
				assementintent.putExtra("data1", order.getId());
				assementintent.putExtra("data2", ""+order_year);
				assementintent.putExtra("data3", ""+order_month);
				assementintent.putExtra("data4", ""+order.getBusiness().name);
				startActivity(assementintent);
				break;
			case 7:
			case 9:
			case 10:
				new DialogUtil(OrderDetailActivity.this).commonDialog2(2,
						null,
						getString(R.string.cancel),
						getString(R.string.sure), null, 
						getString(R.string.area_you_sure_to_delete_order), new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int whichButton) {
								if (whichButton == 2) {
									HttpMethodUtil.method_DeleteOrder(OrderDetailActivity.this, order.getId(), ""+order_year, ""+order_month);
								}
							}
						});
				break;
			}
			break;
		case R.id.btn_handle2:
			switch (order.getStatus()) {
			case 0:
				new DialogUtil(OrderDetailActivity.this).commonDialog2(2,
						null,
						getString(R.string.cancel),
						getString(R.string.sure), null, 
						getString(R.string.area_you_sure_to_cancle_order), new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int whichButton) {
								if (whichButton == 2) {
									HttpMethodUtil.method_ModifyOrderStatus(OrderDetailActivity.this, "10",
											order.getId(), ""+order_year, ""+order_month);
								}
							}
						});
				break;
			case 3:
				// Uses the same pay-type split as the button2 label for status 3.
				if(order.getPayType()==0||order.getPayType()==4){
					//联系客服
					SystemUtil.callTel(OrderDetailActivity.this, getString(R.string.kefu_tel2));
				}else{
					//申请退款
					HttpMethodUtil.showTuiKuanDialog(OrderDetailActivity.this,order.getId(),""+order_year,""+order_month);
				}
				break;
			}
			break;
		case R.id.bar_left_button:
			finish();
			break;
		}
	}
	/**
	 * 订单列表详情
	 */
	private void method_orderDetail() {
		// Nothing is requested without an order, since the request is built from its id and date.
		// The loading dialog is dismissed on every reply, but only a what of 0 with non-empty data
		// replaces the order; any other reply keeps the order already shown.
		if(order!=null){
			final Dialog dialog=DialogUtil.loadingDialog(OrderDetailActivity.this, null, false);
			RequestParams params=new RequestParams();
			params.add("orders_id", order.getId());
			params.add("open_id", getCode());
			params.add("year", ""+order_year);
			params.add("month", ""+order_month);
			new MHandler(OrderDetailActivity.this, "Android/Orders/getById.do", params,false, null,null, false, false, new MHandler.DataCallBack() {
				@Override
				public void returnMessage(Message message) {
					dialog.dismiss();
					switch (message.what) {
					case 0:
						Bundle bundle=message.getData();
						String datastring=bundle.getString("data");
						if(datastring!=null){
							String data=bundle.getString("data");
							if(data!=null&&!data.equals("")){
								// Gson builds a new Order, so the whole object is replaced, and
								// the year and month are recomputed when it is drawn.
								order=new Gson().fromJson(data, Order.class);
								if(order!=null)
									showOrderInfo();
							}
						}
						break;
					}
				}
			});
		}
	}
	/**
	 * An EventBus post with this tag reloads the order, and the string payload is ignored. The
	 * handler at tag_fresh_orderdetail below works the same way.
	 */
	@Subscriber(tag="tag_freshorder")
	private void rec_freshOrder(String frash){
		Logger.i(TAG, "rec_freshOrder");
		method_orderDetail();
	}
	@Subscriber(tag="tag_fresh_orderdetail")
	private void rec_paySuc(String paySuc){
		Logger.i(TAG, "rec_paySuc");
		method_orderDetail();
	}
}
