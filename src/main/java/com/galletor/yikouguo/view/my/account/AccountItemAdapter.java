/*
 * Binds account history records to list rows, and rows are recycled through a Holder kept as the
 * view's tag. Each row's details come from the record's useList JSON, parsed into RecordeInfo.
 * When it has an order number, the order table shows a consume or tuikuan label. Otherwise the
 * other panel shows a recharge or tixian label with a payment type. getView resets the shared
 * fields before filling them, and formats the post time with a pattern read once in the
 * constructor.
 */
package com.galletor.yikouguo.view.my.account;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.tools.DateFormat;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.my.account.pay.RecordeInfo;

import java.text.SimpleDateFormat;
import java.util.List;

public class AccountItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AccountRecord> data;
	private Context context;
	/**
	 * Built once from a string resource pattern and reused for every row's time, so getView does
	 * not create a formatter per row.
	 */
	private SimpleDateFormat sdf;

	public AccountItemAdapter(Context context, List<AccountRecord> data) {
		this.mInflater = LayoutInflater.from(context);
		// The list is held by reference, so changes the owner makes to it show up after
		// notifyDataSetChanged, and delete changes the owner's list too.
		this.data = data;
		this.context = context;
		sdf = new SimpleDateFormat(context.getString(R.string.dateformat44));
	}

	/**
	 * Position must be inside the list, or List.remove throws; notifying afterwards makes the
	 * ListView redraw without the removed row.
	 */
	public void delete(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Object getItem(int position) {
		return this.data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift when a row is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a fresh row inflates the layout and looks up its views; a recycled row reuses the
		// Holder stored in its tag, which is why every field set below must also be reset.
		if (convertView == null) {
			holder = new Holder();
			convertView = mInflater.inflate(R.layout.activity_account_item,
					null);
			holder.ordernum = (TextView) convertView
					.findViewById(R.id.tv_ordernum);
			holder.ordertime = (TextView) convertView
					.findViewById(R.id.tv_ordertime);
			holder.paytype = (TextView) convertView
					.findViewById(R.id.tv_paytype);
			holder.getmoney = (TextView) convertView
					.findViewById(R.id.tv_getmoney);
			holder.tl_order = (TableLayout) convertView.findViewById(R.id.tl_order);
			holder.ll_other = (LinearLayout) convertView.findViewById(R.id.ll_other);
			holder.type = (TextView) convertView.findViewById(R.id.tv_type);
			holder.money = (TextView) convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		AccountRecord record = (AccountRecord) getItem(position);
		// useList holds a JSON object parsed into RecordeInfo; without it the row shows no
		// details, and none of the record a recycled row showed before.
		holder.tl_order.setVisibility(View.GONE);
		holder.ll_other.setVisibility(View.GONE);
		holder.ordernum.setText("");
		holder.paytype.setText("");
		holder.paytype.setBackgroundColor(Color.TRANSPARENT);
		// Both null and the empty string skip JSON parsing, so such a record shows only its time.
		if (record.getUseList() != null && !record.getUseList().equals("")) {
			RecordeInfo recordeInfo = new Gson().fromJson(record.getUseList()
					, RecordeInfo.class);
			if (recordeInfo != null) {
				if (recordeInfo.orderNo != null) {
					// show order
					holder.tl_order.setVisibility(View.VISIBLE);
					holder.ll_other.setVisibility(View.GONE);
					
					String orderno = StringUtil.setStringArgument(recordeInfo.orderNo);
					String show_orderno = String.format(
                            context.getString(R.string.ordernum),
                            orderno);
					holder.ordernum.setText(show_orderno);

					// The sign inside the money text picks the label: "+12.00" shows tuikuan on
					// yellow, while "-12.00" or a null money shows consume on red.
					if (recordeInfo.money != null
							&& recordeInfo.money.contains("+")) {
						// tuikuan: return money
						holder.paytype.setText(R.string.tuikuan);
						holder.paytype.setBackgroundColor(context.getResources()
								.getColor(R.color.btn_yellow));
					} else {
						// consume
						holder.paytype.setText(R.string.consume);
						holder.paytype.setBackgroundColor(context.getResources()
								.getColor(R.color.theme_red));
					}

					// The amount is shown as the currency prefix resource followed by the money
					// text passed through StringUtil, sign included.
					holder.getmoney.setText(context.getString(R.string.price_unit_doller)
							+ StringUtil.setStringArgument(recordeInfo.money));
				} else {
					holder.tl_order.setVisibility(View.GONE);
					holder.ll_other.setVisibility(View.VISIBLE);
					// The order-number view is reused here for a fixed label, since the order
					// table holding its usual content is hidden.
					holder.ordernum.setText("账号流水");
					if (recordeInfo.money != null
							&& recordeInfo.money.contains("+")) {
						// recharge
						holder.paytype.setText(R.string.recharge);
						holder.paytype.setBackgroundColor(context.getResources()
								.getColor(R.color.btn_green));
						
						// Both branches set the same label, so netPayType does not change what the
						// row shows.
						if(recordeInfo.netPayType == 1) {
							holder.type.setText(R.string.zaixianzhifu);
						} else {
							holder.type.setText(R.string.zaixianzhifu);
						}
					} else {
						// tixian
						holder.paytype.setText(R.string.tixian);
						holder.type.setText(R.string.paymethod_alipay);
						holder.paytype.setBackgroundColor(context.getResources()
								.getColor(R.color.btn_red));
					}
					holder.money.setText(context.getString(R.string.price_unit_doller)
                            + StringUtil.setStringArgument(recordeInfo.money));
				}

			}
		}
		// postTime is read as a number of seconds; a null or non-numeric value makes parseLong
		// throw, and the row is then formatted from 0.
		String ordertiem = record.getPostTime();
		long finishtimes = 0;
		try {
			finishtimes = Long.parseLong(ordertiem);
		} catch (Exception e) {

		}
		String finishtime = DateFormat.getDateForSeconds(finishtimes, sdf);
		holder.ordertime.setText(finishtime);

		return convertView;
	}

	/**
	 * Caches the row's child views so recycled rows skip findViewById.
	 */
	class Holder {
		TextView ordernum, ordertime, paytype, getmoney, type, money;
		TableLayout tl_order; // order info
		LinearLayout ll_other;// tixian or recharge
	}

}
