/*
 * Recharge screen. The user types an amount or taps a preset from recharge_moneys, picks Alipay or
 * WeChat, and confirms. A positive amount is sent with the user's code to the recharge URL. The
 * pay string that comes back is passed to W_pay or Fiap in recharge mode. A loading dialog covers
 * the request and is dismissed on every reply.
 */
package com.galletor.yikouguo.view.my.account;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.my.account.pay.Fiap;
import com.galletor.yikouguo.view.my.account.pay.W_pay;
import com.loopj.android.http.RequestParams;

/**
 * 账户充值：amount and Alipay or WeChat; the server's pay string goes to Fiap or W_pay with
 * recharge = true (Fiap posts "recharege_refresh" and closes this screen on success).
 */
public class RechargeActivity extends BaseActivity {

	private EditText edit_money;
	private RadioGroup rg_payment;
	/**
	 * Read once in initWidget; a grid tap copies the string at the same position into the amount
	 * field.
	 */
	private String[] moneys;

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.recharge));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		// The widgets found below live in this layout, so it is set before any lookup.
		setContentLayout(R.layout.activity_account_recharge);
		edit_money = (EditText) findViewById(R.id.edit_money);
		rg_payment = (RadioGroup) findViewById(R.id.rg_payment);
		findViewById(R.id.btn_sure).setOnClickListener(this);

		// 常用金额
		moneys = getResources().getStringArray(R.array.recharge_moneys);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, moneys));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				edit_money.setText(moneys[position]);
				StringUtil.moveToLast(edit_money);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sure:
			// The trimmed text is what gets sent, not the parsed double. For example, "12.50" goes
			// to the server as "12.50".
			String money = edit_money.getText().toString().trim();
			double amount = 0;
			try {
				// Text that is not a number, such as "" or "abc", counts as 0 and gets the
				// minimum-amount toast, as do 0 and negatives. Double.parseDouble also accepts
				// forms like "1e2", which pass the check as 100 while the raw text is sent.
				amount = Double.parseDouble(money);
			} catch (NumberFormatException e) {
				amount = 0;
			}
			if (amount <= 0) {
				showToast(getString(R.string.recharge_min_money));
				return;
			}
			// 1 支付宝 2 微信
			int netPayType = rg_payment.getCheckedRadioButtonId() == R.id.rb_wechat ? 2 : 1;
			method_recharge(money, netPayType);
			break;
		case R.id.bar_left_button:
			finish();
			break;
		default:
			break;
		}
	}

	/** 获取充值支付信息并发起支付 */
	private void method_recharge(String money, final int netPayType) {
		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("open_id", getCode());
		params.add("money", money);
		// Sent as the string "1" or "2".
		params.add("netPayType", netPayType + "");
		new MHandler(this, FinalVarible.GETURL_RECHARGE, params, false,
				null, null, true, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						// Dismissed before the switch so the dialog also closes on failures and
						// empty replies.
						dialog.dismiss();
						switch (message.what) {
						case 0:
							String data = message.getData().getString("data");
							// An empty payload ends here, with no payment started and no message
							// from this screen.
							if (data == null || data.equals(""))
								break;
							// The route follows the choice captured when confirm was clicked (the
							// final parameter), not the radio group's current state.
							if (netPayType == 2)
								new W_pay(RechargeActivity.this, true).genPayReq(data);
							else
								new Fiap(RechargeActivity.this, true).pay(data);
							break;
						default:
							break;
						}
					}
				}, true);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish, so the slide-out animation is used whenever this screen closes,
		// including when Fiap closes it.
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}
}
