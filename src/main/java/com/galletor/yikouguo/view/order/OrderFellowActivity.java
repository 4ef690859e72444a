/*
 * Shows the tracking history of one order. initWidget reads the order from the launching intent
 * and fills the header with its number, payment label and creation time. It also derives orderid,
 * year and month, which method_orderfellow then sends as request parameters, so the request must
 * run after those fields are set. The server callback refills the shared datas list and notifies
 * the adapter, which draws each tracking entry as one row of a timeline.
 */
package com.galletor.yikouguo.view.order;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.scanpic.CommonAdapter;
import com.galletor.yikouguo.definewidget.scanpic.utils.ViewHolder;
import com.galletor.yikouguo.definewidget.scrollview_util.MyListView;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OrderFellowActivity extends BaseActivity {
	private Order order;
	private TextView tv_ordernum, tv_orderpaytype,
			tv_ordertime;
	private MyListView list_fellow;

	/**
	 * Backing list shared by the adapter and the request callback; it is refilled in place so the
	 * adapter keeps pointing at the same instance.
	 */
	private List<OrderFellow> datas = new ArrayList<OrderFellow>();
	private CommonAdapter<OrderFellow> adapter;
	/**
	 * Derived from the order in initWidget and sent as request parameters; they stay null when the
	 * intent has no "data" extra.
	 */
	private String orderid, year, month;

	public void initHeaderBar() {
		TextView title = (TextView) this.findViewById(R.id.bar_title);
		title.setText(this.getString(R.string.order_fellow));
		this.findViewById(R.id.bar_left_button).setOnClickListener(this);
		this.findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		this.setContentLayout(R.layout.activity_order_fellow);

		tv_ordernum = (TextView) this.findViewById(R.id.tv_ordernum);
		tv_orderpaytype = (TextView) this.findViewById(R.id.tv_orderpaytype);
		tv_ordertime = (TextView) this.findViewById(R.id.tv_ordertime);
		list_fellow = (MyListView) findViewById(R.id.listview_orderfellow);
		adapter = new CommonAdapter<OrderFellow>(this, datas,
				R.layout.activity_order_fellow_item) {
			@Override
			public void convert(ViewHolder helper, OrderFellow item) {
				TextView tv_time = helper
						.getView(R.id.tv_fellowtime);
				TextView tv_content = helper
						.getView(R.id.tv_fellowcontent);
				View v_point = helper.getView(R.id.view_point);
				View v_line = helper.getView(R.id.view_line);
				// The last row ends the timeline with a green point and no connecting line; every
				// other row gets a red point and a visible line. With three entries, only position
				// 2 is drawn as the end.
				if (helper.getPosition() == adapter.getCount() - 1) {
					v_point.setBackgroundResource(R.drawable.circle_green);
					v_line.setVisibility(View.GONE);
				} else {
					v_line.setVisibility(View.VISIBLE);
					v_point.setBackgroundResource(R.drawable.circle_red);
				}
				String times = DateFormat.getDateForSeconds(item.getCreateTime(),
						getString(R.string.dateformat44));
				tv_time.setText(times);
				String content = item.getTexts();
				// When a delivery person is attached, the name and phone number are appended on a
				// new line after the entry text.
				if (item.getDeliveryBoy() != null) {
					DeliveryBoy deliveryBoy = item.getDeliveryBoy();
					content += "\n" + deliveryBoy.getName()
							+ ","
							+ getString(R.string.contact_tel)
							+ deliveryBoy.getPhoneNum();
				}
				tv_content.setText(content);
			}
		};
		list_fellow.setAdapter(adapter);

		Intent recintent = this.getIntent();
		if (recintent.hasExtra("data")) {
			order = (Order) recintent.getSerializableExtra("data");
			orderid = order.getId();
			long createtime = order.getCreateTime();
			// Year and month come from the creation time read as milliseconds; Calendar.MONTH is
			// zero-based, hence the +1, so a March order gives month "3" with no padding.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(createtime);
			year = calendar.get(Calendar.YEAR) + "";
			month = (calendar.get(Calendar.MONTH) + 1) + "";
			tv_ordernum.setText(StringUtil.setStringArgument(order.getOrderNo()));
			int paytype = order.getPayType();

			// Pay types 1 and 3 use the alipay string when getNetPayType is 1 and the wechat
			// string otherwise. Types 3, 4 and 5 append "+" and the jifen string to the base
			// labels of types 1, 0 and 2. Any other value leaves the label as the layout set it.
			switch (paytype) {
			case 0:
				tv_orderpaytype.setText(R.string.huodaofukuan);
				break;
			case 1:
				if (order.getNetPayType() == 1)
					tv_orderpaytype.setText(R.string.alipay_pay);
				else
					tv_orderpaytype.setText(R.string.wechat_pay);
				break;
			case 2:
				tv_orderpaytype.setText(R.string.xunizhanghuzhifu);
				break;
			case 3: 
				if(order.getNetPayType()==1)
				tv_orderpaytype.setText(this.getString(R.string.alipay_pay)
						+ "+" + this.getString(R.string.jifen));
				else
				tv_orderpaytype.setText(this.getString(R.string.wechat_pay)
						+ "+" + this.getString(R.string.jifen));
				break;
			case 4:
				tv_orderpaytype.setText(this.getString(R.string.huodaofukuan)
						+ "+" + this.getString(R.string.jifen));
				break;
			case 5:
				tv_orderpaytype.setText(this.getString(R.string.xunizhanghuzhifu)
						+ "+" + this.getString(R.string.jifen));
				break;
			default:
				break;
			}
			tv_ordertime.setText(DateFormat.getDateForSeconds(createtime,
					OrderFellowActivity.this
							.getString(R.string.dateformat44)));
		}
		// Called whether or not the extra was present; without it the request carries null order
		// id, year and month.
		method_orderfellow();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button:
			finish();
			break;

		default:
			break;
		}

	}

	/**
	 * 获取跟踪过程
	 */
	private void method_orderfellow() {
		// The loading dialog is dismissed at the start of the callback, whatever message code
		// arrives.
		final Dialog dialog = DialogUtil
				.loadingDialog(OrderFellowActivity.this, null, false);
		RequestParams params = new RequestParams();
		params.add("open_id", this.getCode());
		params.add("orders_id", orderid);
		params.add("year", year);
		params.add("month", month);

		new MHandler(this, "Android/Orders/selectOrderTracert.do", params,
				false, null, null, false, false,
				new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						// Only code 0 is handled; any other code just closes the dialog and leaves
						// the list unchanged.
						switch (message.what) {
						case 0:
							Bundle bundle = message.getData();
							String datastring = bundle.getString("data");
							if (datastring == null)
								return;

							String data = bundle.getString("data");
							// A missing or empty payload returns early and keeps the entries
							// already shown.
							if (data == null || data.equals(""))
								return;

							Gson gson = new Gson();
							// The TypeToken supplies the full generic type so Gson can build a
							// list of OrderFellow objects from the JSON array.
							List<OrderFellow> fellows = gson
									.fromJson(
											data,
											new TypeToken<List<OrderFellow>>() {
											}.getType());
							if (fellows == null)
								return;
							// Clearing and refilling, rather than assigning a new list, keeps the
							// adapter bound to the same instance before it is notified.
							datas.clear();
							datas.addAll(fellows);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				});
	}
}
