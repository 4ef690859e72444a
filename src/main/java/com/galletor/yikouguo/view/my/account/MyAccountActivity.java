/*
 * Shows the user's balance and a paged account history list, and lets the user open recharge or
 * submit a tixian request. initWidget first shows the balance stored with the user, then requests
 * page 1. Each load-more increments currentPage and requests the next page, and showlistinfo
 * either replaces or appends the rows in the list the adapter shares. A successful tixian reloads
 * page 1 and refreshes user info, and event bus subscribers reload the list or the balance.
 * money_d, set by showBalance, caps what the tixian dialog accepts.
 */
package com.galletor.yikouguo.view.my.account;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.pojo.PageInfo;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.Validator;
import com.galletor.yikouguo.view.BaseActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

public class MyAccountActivity extends BaseActivity implements
		RefreshListView.IOnLoadMoreListener {
	private Dialog dialog;
	private RefreshListView list;
	private TextView tv_money;
	private User userInfo;
	/**
	 * Page of the last request; OnLoadMore raises it before requesting, and a failed response
	 * lowers it back unless it is already 1.
	 */
	private int currentPage = 1;
	private List<AccountRecord> datas = new ArrayList<AccountRecord>();
	private AccountItemAdapter accountItemAdapter;
	/**
	 * Parsed balance; stays 0 when the user is missing or the value cannot be parsed, which makes
	 * any positive tixian amount too large.
	 */
	private double money_d = 0;

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.person_account));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		setContentLayout(R.layout.activity_account);
		list = (RefreshListView) findViewById(R.id.listview_trade);
		list.setOnLoadMoreListener(this);
		tv_money = (TextView) findViewById(R.id.tv_money);
		findViewById(R.id.btn_recharge).setOnClickListener(this);
		findViewById(R.id.btn_tixian).setOnClickListener(this);
		
		showBalance();
		method_getMyAccountInfo();
	}
	
	private void showBalance() {
		userInfo = getUserInfo();
		if (userInfo != null) {
			try {
				// Concatenating with "" turns a null money into the text "null", so a missing
				// balance goes to the catch and becomes 0.
				money_d = Double.parseDouble(StringUtil.handleString(""
						+ userInfo.getMoney()));
			} catch (Exception e) {
				money_d = 0;
			}
			String money = HelperUtil.getTwoDecimal(money_d);
			tv_money.setText(money);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_recharge:
			Intent recharege = new Intent(this, RechargeActivity.class);
			AnimationUtil.startAnimation(this, recharege,
					R.anim.transalte_right_in, R.anim.keep);
			break;
		case R.id.btn_tixian:
			showTixianDialog();
			break;
		case R.id.bar_left_button:
			finish();
			break;
		default:
			break;
		}
	}

	public void showTixianDialog() {
		final Dialog dlg = new Dialog(this, R.style.CustomDialog);
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_tixian);
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Integer division first, e.g. a 1080-pixel screen gives 1080/7 = 154, then 154*6 = 924
		// pixels of dialog width.
		int width = wm.getDefaultDisplay().getWidth();
		width = (width / 7) * 6;
		lp.width = width;
		dlg.getWindow().setAttributes(lp);
		// The dialog can only be closed through its two buttons.
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);

		final EditText edit_money = (EditText) window
				.findViewById(R.id.edit_money);
		edit_money.addTextChangedListener(new MoneyWatcher(edit_money));
		final EditText edit_alipayaccount = (EditText) window
				.findViewById(R.id.edit_aliyaccount);//支付宝账号
		final EditText edit_alipayname = (EditText) window.findViewById(R.id.edit_aliyname);
		
		final EditText edit_reason = (EditText) window
				.findViewById(R.id.edit_reason);// 提取原因

		// Cancel only dismisses, so nothing typed is sent.
		window.findViewById(R.id.button1).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dlg.dismiss();
					}
				});
		window.findViewById(R.id.button2).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The amount is checked before the account, so only the first problem is
						// reported, and the dialog stays open with what was typed.
						if (edit_money.getText().toString().trim().equals("")) {
							showToast(getString(R.string.tixian_promt_empty));
							return;
						}
						if (Validator.checkIsNull(MyAccountActivity.this,
								edit_alipayaccount,
								getString(R.string.alipay_account))) {
							return;
						}
						dlg.dismiss();
						method_tixian(edit_money.getText().toString().trim(),
								edit_alipayaccount.getText().toString().trim(),
								edit_reason.getText().toString().trim());
					}

				});
		dlg.show();
	}

	/**
	 * Sends the amount, account and reason with netPayType fixed to "1"; the loading dialog is
	 * kept in the field so the callback and onDestroy can dismiss it.
	 */
	private void method_tixian(String money, String account, String desc) {
		dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("open_id", getCode());
		params.add("money", money);
		params.add("netPayType", "1");
		params.add("account", account);
		params.add("desc", desc);
		new MHandler(this,
				"Android/User/saveBackMoney.do", params, false,
				null, null, true, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						if (dialog != null)
							dialog.dismiss();
						switch (message.what) {
						case 0:
							// Calls the event handler directly so the history reloads from page 1,
							// then refreshes user info.
							rec_updateRecharege("suc");
							HttpMethodUtil.method_getUserInfo(MyAccountActivity.this);
							// show suc
							new DialogUtil(MyAccountActivity.this).commonDialog2(
									1,
									getString(R.string.prompt),
									getString(R.string.sure),
									null,
									null,
									getString(R.string.submit_apply_tixian_suc),
									new DialogUtil.DialogCallBack() {
										
										@Override
										public void resulthandlerI(int id) {
										}
									});
							break;
						default:
							break;
						}
					}
				}, true);
	}

	private void method_getMyAccountInfo() {
		dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("open_id", getCode());
		params.add("page", String.valueOf(currentPage));
		// Pages hold 20 rows.
		params.add("rows", "20");
		String cachaname = null;
		SharedPreferences sp = null;
		// Only page 1 hands MHandler a SharedPreferences file and key; later pages pass null for
		// both.
		if (currentPage == 1) {
			cachaname = "my_account";
			sp = getSharedPreferences("user_share", MODE_PRIVATE);
		}
		new MHandler(this, "Android/User/selectUseMoneyList.do",
				params, true, sp, cachaname, true, false,
				new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						// Runs on every outcome, so the pull-to-refresh state and the loading
						// dialog always end.
						list.onRefreshComplete();
						if (dialog != null)
							dialog.dismiss();
						switch (message.what) {
						case 0:
							Bundle bundle = message.getData();
							if (bundle != null) {
								String data = bundle.getString("data");
								if (data != null && !data.equals("")) {
									List<AccountRecord> records = new Gson()
											.fromJson(
													data,
													new TypeToken<List<AccountRecord>>() {
													}.getType());
									if (records != null) {
										showlistinfo(records, currentPage);
									}
								}
								if (bundle.containsKey("page")) {
									String paging = bundle.getString("page");
									PageInfo pageInfo = new Gson().fromJson(
											paging, PageInfo.class);
									if (pageInfo != null) {
										// E.g. currentPage 3 of totalPage 3 means no more pages;
										// the break leaves the switch so the false call below is
										// skipped.
										if (pageInfo.currentPage == pageInfo.totalPage) {
											// no more data
											list.onLoadMoreComplete(true);
											break;
										}
										list.onLoadMoreComplete(false);
									}
								} else {
									// A response without paging data is treated as the last page.
									list.onLoadMoreComplete(true);
								}
							}
							break;
						default:
							// Undoes the increment from OnLoadMore so the next load-more asks for
							// the same page again; page 1 is never lowered.
							if (currentPage > 1) {
								currentPage--;
							}
							list.onLoadMoreComplete(false);
							break;
						}
					}
				});
	}

	/**
	 * Page 1 replaces the rows and any other page appends them; both paths reuse the same datas
	 * list the adapter holds, so notifying is enough once the adapter exists.
	 */
	private void showlistinfo(final List<AccountRecord> temps, int page) {
		if (page != 1) {
			datas.addAll(temps);
			if (accountItemAdapter == null) {
				accountItemAdapter = new AccountItemAdapter(this, datas);
				list.setAdapter(accountItemAdapter);
			} else {
				accountItemAdapter.notifyDataSetChanged();
			}
			if (datas.size() > 0) {
				list.post(new Runnable() {
					@Override
					public void run() {
						// Index of the first appended row, e.g. 40 rows after adding 20 gives 20;
						// posting waits until the list has taken in the new rows.
						int positon = datas.size() - temps.size();
						list.setSelection(positon);

					}
				});

			}
		} else {
			// Clearing before adding keeps a reload, such as after a tixian, from duplicating
			// rows.
			datas.clear();
			datas.addAll(temps);
			if (accountItemAdapter == null) {
				accountItemAdapter = new AccountItemAdapter(MyAccountActivity.this, datas);
				list.setAdapter(accountItemAdapter);
			} else {
				accountItemAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnLoadMore() {
		currentPage++;
		method_getMyAccountInfo();
	}

	/**
	 * Fired with this tag from elsewhere, and also called directly after a tixian succeeds; either
	 * way it reloads from page 1.
	 */
	@Subscriber(tag = "recharege_refresh")
	private void rec_updateRecharege(String s){
		currentPage = 1;
		method_getMyAccountInfo();
	}

	/**
	 * Rereads the stored user after login so the balance and money_d are current.
	 */
	@Subscriber(tag = "login_suc")
	private void rec_login(String s){
		showBalance();
	}

	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a loading dialog a pending request may still show, so it is not left attached
		// to a destroyed activity.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	class MoneyWatcher implements TextWatcher {
		EditText editText;

		public MoneyWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String mony = editText.getText().toString().trim();
			double tixianmoney = 0;
			try {
				// Text that cannot be parsed, including an empty field, counts as 0 and is
				// accepted.
				tixianmoney = Double.parseDouble(mony);
			} catch (Exception e) {
			}
			// E.g. with a balance of 50, typing 60 shows the warning and clears the field;
			// clearing calls this method again, which then reads 0 and passes.
			if (money_d >= 0 && tixianmoney > money_d) {
				showToast(getString(R.string.tixian_money_wrong));
				editText.setText("");
			}
		}

	}
}
