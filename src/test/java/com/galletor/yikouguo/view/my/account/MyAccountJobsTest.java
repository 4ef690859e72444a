/*
 * Robolectric tests of MyAccountActivity and RechargeActivity, reached from the Mine tab through
 * MineTest.openFromMine. Records are made on the test server with call() and read or changed
 * directly through server.store(). open() sets account and list and waits for the first page, so
 * seeding must come before it and list checks after it. The user 13800000000 starts with a balance
 * of 100.00. Payments in recharge come back unpaid, so the balance is expected never to rise.
 */
package com.galletor.yikouguo.view.my.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.view.home.merchant.OrderDishActivity;
import com.galletor.yikouguo.view.home.merchant.SubmitOrderActivity;
import com.galletor.yikouguo.view.my.MineTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * My account from the Mine tab: balance and paged records, withdrawal, recharge.
 */
public class MyAccountJobsTest extends MineTest {

	private MyAccountActivity account;
	private ListView list;

	private void open() throws Exception {
		account = openFromMine(R.id.tv_money, MyAccountActivity.class);
		list = account.findViewById(R.id.listview_trade);
		// The adapter is set only after the first page arrives, so both conditions are needed.
		await(() -> list.getAdapter() != null && rows(list) > 0);
	}

	/**
	 * Reads the balance from the server's store, not from the screen.
	 */
	private double balance(String phone) {
		return server.store().user(phone).get("money").getAsDouble();
	}

	@Test
	public void balanceAndRecordsPaged() throws Exception {
		// Twenty withdrawals of 1.00 take the balance from 100.00 to 80.00.
		for (int i = 0; i < 20; i++)
			call("Android/User/saveBackMoney.do?open_id=u1&money=1&account=me@pay.example");
		// an order paid from the balance, then cancelled: a purchase and a refund
		String id = order(2, 0);
		// Status 10 cancels the order, which puts the 21.00 back as a refund.
		call("Android/Orders/updateStatus.do?open_id=u1&status=10&orders_id=" + id);
		open();
		// 100.00 − 20 × 1.00 − 21.00 + 21.00 = 80.00.
		assertEquals("80.00", text(account.getWindow().getDecorView(), R.id.tv_money));
		// 23 records exist (20 withdrawals, the purchase, the refund and the seeded recharge); the
		// first page holds 20, newest first.
		assertEquals(20, rows(list));
		String orderNo = "订单号：" + server.store().order(id).get("orderNo").getAsString();
		View refund = row(list, 0), purchase = row(list, 1), withdrawal = row(list, 2);
		assertEquals(orderNo + "退款¥+21.00", text(refund, R.id.tv_ordernum) + text(refund, R.id.tv_paytype)
				+ text(refund, R.id.tv_getmoney));
		assertEquals(orderNo + "消费¥-21.00", text(purchase, R.id.tv_ordernum) + text(purchase, R.id.tv_paytype)
				+ text(purchase, R.id.tv_getmoney));
		assertEquals("账号流水提现¥-1.00", text(withdrawal, R.id.tv_ordernum) + text(withdrawal, R.id.tv_paytype)
				+ text(withdrawal, R.id.tv_money));

		loadMore(list);
		// The second page adds the last 3 records, the seeded recharge of 100.00 at the end.
		await(() -> rows(list) == 23);
		View recharge = row(list, 22);
		assertEquals("充值¥+100.00", text(recharge, R.id.tv_paytype) + text(recharge, R.id.tv_money));
		assertEquals("2023-11-14", text(recharge, R.id.tv_ordertime).substring(0, 10));
		// After the last page the footer shows the no-more-data text.
		assertEquals(account.getString(R.string.app_list_noMoreData), text(list, R.id.load_more_tv));
	}

	@Test
	public void aRecordWithoutDetailsShowsNoneOfTheRowItIsBoundTo() throws Exception {
		call("Android/User/saveBackMoney.do?open_id=u1&money=1&account=me@pay.example");
		List<JsonObject> records = server.store().moneyRecords;
		// The newest record loses its useList, which the row's order fields are built from.
		records.get(records.size() - 1).remove("useList");
		open();
		View recharge = row(list, 1);
		// The bare record is bound into the recharge row's recycled view, so stale text from that
		// row must be cleared, not left in place.
		View bare = list.getAdapter().getView(list.getHeaderViewsCount(), recharge, list);
		assertEquals("", text(bare, R.id.tv_ordernum) + text(bare, R.id.tv_paytype));
		assertEquals(View.GONE, bare.findViewById(R.id.ll_other).getVisibility());
	}

	/**
	 * Opens the withdrawal dialog and fills amount and account without confirming it.
	 */
	private Dialog withdraw(String money, String alipay) {
		account.findViewById(R.id.btn_tixian).performClick();
		Dialog d = dialogWith(R.id.edit_aliyaccount);
		((EditText) d.findViewById(R.id.edit_money)).setText(money);
		((EditText) d.findViewById(R.id.edit_aliyaccount)).setText(alipay);
		return d;
	}

	@Test
	public void withdrawalOfTheWholeBalanceIsRecordedAndTheListReloads() throws Exception {
		// A balance with a fraction checks that withdrawing all of it leaves exactly 0.
		server.store().user("13800000000").addProperty("money", 100.3);
		open();
		withdraw("100.3", "me@pay.example").findViewById(R.id.button2).performClick();
		// Two rows after reloading: the seeded recharge and this withdrawal.
		await(() -> rows(list) == 2);
		assertEquals(0.0, balance("13800000000"), 0.001);
		assertEquals("提现¥-100.30", text(row(list, 0), R.id.tv_paytype) + text(row(list, 0), R.id.tv_money));
		assertEquals(account.getString(R.string.submit_apply_tixian_suc), prompt());
		await(() -> text(account.getWindow().getDecorView(), R.id.tv_money).equals("0.00"));
	}

	@Test
	public void withdrawalOverTheBalanceOrWithoutAnAccountIsRefused() throws Exception {
		open();
		// over the balance: the amount is cleared as it is typed
		Dialog d = withdraw("100.5", "me@pay.example");
		// 100.5 is over the 100.00 balance, so the field is emptied as it is typed and a toast
		// says why.
		assertEquals("", ((EditText) d.findViewById(R.id.edit_money)).getText().toString());
		assertEquals(account.getString(R.string.tixian_money_wrong), ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.button2).performClick();
		// Confirming with the emptied amount is refused with the empty-amount toast.
		assertEquals(account.getString(R.string.tixian_promt_empty), ShadowToast.getTextOfLatestToast());
		withdraw("20", "").findViewById(R.id.button2).performClick();
		// An amount with no account is refused with a toast naming the account.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(account.getString(R.string.alipay_account)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100.0, balance("13800000000"), 0.001);
		assertEquals(1, rows(list));
	}

	@Test
	public void rechargeAnswersUnpaidAndTheBalanceStays() throws Exception {
		open();
		account.findViewById(R.id.btn_recharge).performClick();
		RechargeActivity recharge = next(account, RechargeActivity.class);
		// With no amount, sure is refused with the minimum-amount toast.
		recharge.findViewById(R.id.btn_sure).performClick();
		assertEquals(recharge.getString(R.string.recharge_min_money), ShadowToast.getTextOfLatestToast());
		((EditText) recharge.findViewById(R.id.edit_money)).setText("50");
		for (int method : new int[] { R.id.rb_alipay, R.id.rb_wechat }) {
			recharge.findViewById(method).performClick();
			// Cleared before each try, so the await below sees this method's failure and not the
			// previous one.
			ShadowToast.reset();
			recharge.findViewById(R.id.btn_sure).performClick();
			await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		}
		assertFalse(recharge.isFinishing());
		assertEquals(100.0, balance("13800000000"), 0.001);
		assertEquals(1, rows(list));
	}

	@Test
	public void rechargeFromAShortBalanceWhenOrdering() throws Exception {
		// This user's balance is 0.00, too short for the 30.00 order.
		signIn("13800000001", "654321");
		// SubmitOrderActivity reads this static merchant; noBusiness() clears it after each test.
		OrderDishActivity.business = new Business();
		OrderDishActivity.business.deliveryStartTime = "09:00";
		OrderDishActivity.business.deliveryEndTime = "21:30";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitOrderActivity.class);
		// The "data" extra is the order's total, 30.
		intent.putExtra("data", 30f);
		SubmitOrderActivity submit = Robolectric.buildActivity(SubmitOrderActivity.class, intent).setup().get();
		submit.findViewById(R.id.rb_account).performClick();
		// Paying from the short balance shows a prompt whose second button leads to recharge.
		dialogWith(R.id.dialog_showmessage).findViewById(R.id.button2).performClick();
		RechargeActivity recharge = next(submit, RechargeActivity.class);
		((EditText) recharge.findViewById(R.id.edit_money)).setText("50");
		recharge.findViewById(R.id.btn_sure).performClick();
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0.0, balance("13800000001"), 0.001);
		// the order form stays open for another way to pay
		assertFalse(submit.isFinishing());
	}

	@After
	public void noBusiness() {
		// Keeps the static merchant from leaking into later tests.
		OrderDishActivity.business = null;
	}
}
