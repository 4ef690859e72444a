/*
 * Drives ordering from merchant b1 with the seeded user signed in. orderDishes builds the home tab
 * and reads b1 from the server's merchant listing over HTTP. It puts b1 into CommParam's temporary
 * object, then opens MerchantDetailActivity and its order screen. Every screen goes through build,
 * which records its controller so closeScreens can destroy them, newest first, after each test.
 * Tests tap the plus and minus buttons in the visible dish list, go on to SubmitOrderActivity, and
 * pick a time and a payment box. They then check the order and user records in the server's store,
 * and that the home tab ends with radio3 checked.
 */
package com.galletor.yikouguo.view.home.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.dao.Site;
import com.galletor.yikouguo.view.MainActivity;
import com.galletor.yikouguo.view.my.account.RechargeActivity;
import com.galletor.yikouguo.view.order.OrderDishesShowActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Ordering from a merchant's detail (b1: minimum 15, fee 5; 红烧肉饭 18 for 16, 鱼香肉丝饭 16,
 * soups 4 and 6): choosing dishes, a dish's detail, submitting with cash or balance, and paying
 * online, whose stand-ins answer unpaid.
 */
public class OrderJobsTest extends ServerTest {

	/**
	 * Controllers of the screens this test built, oldest first; closeScreens walks the list
	 * backwards.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	/**
	 * The home tab from the latest orderDishes call, kept to check which radio it ends on.
	 */
	private MainActivity main;

	@After
	public void closeScreens() {
		// the event bus and OrderDishActivity's selection outlive a test: close what it opened
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.remove(i).pause().stop().destroy();
	}

	private <T extends Activity> T build(Class<T> screen, Intent intent) {
		// setup runs create, start and resume, so the screen is ready when it is returned.
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		screens.add(c);
		return c.get();
	}

	private <T extends Activity> T open(Activity from, View clicked, Class<T> screen) {
		clicked.performClick();
		// The screen is built from the intent the click started, so its extras reach it, and it is
		// recorded for closing like every built screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return build(screen, intent);
	}

	/**
	 * The seeded user signed in on the home tab of site s1; b1's detail opened as the category
	 * list's row does; its order button.
	 */
	private OrderDishActivity orderDishes() throws Exception {
		signIn("13800000000", "123456");
		Site site = new Site();
		site.id = "s1";
		site.name = "城东区";
		RuntimeEnvironment.getApplication().getSharedPreferences("base_share", Context.MODE_PRIVATE).edit()
				.putString("location", new Gson().toJson(site)).commit();
		main = build(MainActivity.class, null);
		// First page, 10 rows, of site s1's listing; its first entry is parsed into a Business.
		String url = server.url() + "Android/Business/select.do?site_id=s1&page=1&rows=10";
		try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
			JsonObject b1 = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject();
			// Set before the detail is built, because the detail gets a null intent.
			CommParam.getInstance().setTempObjec(new Gson().fromJson(b1, Business.class));
		}
		MerchantDetailActivity detail = build(MerchantDetailActivity.class, null);
		OrderDishActivity od = open(detail, detail.findViewById(R.id.btn_order), OrderDishActivity.class);
		// The first category's list holding 2 rows marks the order screen as loaded.
		await(() -> dishes(od) != null && dishes(od).getChildCount() == 2);
		return od;
	}

	/** The list of the category shown. */
	private static ListView dishes(OrderDishActivity od) {
		// The frame can hold several lists; the visible one belongs to the category shown, and
		// null means none is visible yet.
		ViewGroup frames = od.findViewById(R.id.fl_dishlist);
		for (int i = 0; i < frames.getChildCount(); i++)
			if (frames.getChildAt(i).getVisibility() == View.VISIBLE)
				return frames.getChildAt(i).findViewById(R.id.listview);
		return null;
	}

	private void tap(OrderDishActivity od, int row, int button, int times) {
		// The row is found again before each tap, and the main looper is run after it, so counts
		// and totals are updated before the next tap.
		for (int i = 0; i < times; i++) {
			dishes(od).getChildAt(row).findViewById(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A view's text in a row of the category shown. */
	private static String row(OrderDishActivity od, int row, int id) {
		// Indexes are child positions among the rows on screen, not adapter positions.
		return ((TextView) dishes(od).getChildAt(row).findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The submit screen for `mains` of 红烧肉饭, its address loaded. */
	private SubmitOrderActivity submit(int mains) throws Exception {
		OrderDishActivity od = orderDishes();
		// Each tap adds one of row 0 of the first category; the address is awaited because it
		// fills in after the screen opens.
		tap(od, 0, R.id.img_count_add, mains);
		SubmitOrderActivity so = open(od, od.findViewById(R.id.btn_submitorder), SubmitOrderActivity.class);
		await(() -> text(so, R.id.tv_customer_name).length() > 0);
		return so;
	}

	/** Tomorrow at 12:00 through the send-time picker; returns that time. */
	private Calendar pickTomorrowNoon(SubmitOrderActivity so) {
		so.findViewById(R.id.tv_order_sendtime).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.wheelView1)).setValue(1);
		NumberPicker time = picker.findViewById(R.id.wheelView2);
		// The time wheel is set by looking up 12:00 among its displayed values, so the test does
		// not depend on where the list starts.
		time.setValue(Arrays.asList(time.getDisplayedValues()).indexOf("12:00"));
		picker.findViewById(R.id.textView_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The expected time is rebuilt from the clock: tomorrow at 12:00:00.000, to compare with
		// the delivery time the order stores.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void choosingDishesKeepsCountsAndTotalsAndRefusesWhatCannotBeDelivered() throws Exception {
		OrderDishActivity od = orderDishes();
		ListView types = od.findViewById(R.id.lv_dishcategory);
		// Three entries: the chosen-dishes entry at 0 and the merchant's two categories at 1 and
		// 2.
		assertEquals(3, types.getCount());
		assertEquals("已选菜品", ((GoodsType) types.getItemAtPosition(0)).name);
		assertEquals("红烧肉饭", row(od, 0, R.id.tv_name));
		// With nothing chosen, the whole minimum of 15 is lacking; the fee of 5 shows later, so it
		// is awaited.
		assertEquals("满 ¥15 起送，还差 ¥15.00", text(od, R.id.tv_postmoney));
		await(() -> text(od, R.id.tv_postservicemoney).equals("配送服务费 ¥5.00"));

		od.findViewById(R.id.btn_submitorder).performClick();
		assertEquals("您还没有选择菜品", ShadowToast.getTextOfLatestToast());

		types.getChildAt(2).performClick();
		await(() -> dishes(od).getChildCount() == 2 && row(od, 1, R.id.tv_name).equals("酸辣汤"));
		// Three adds and one remove leave 2 soups at 4 each, which is 8, so 15 - 8 = 7 is still
		// lacking and submitting starts no screen.
		tap(od, 0, R.id.img_count_add, 3);
		tap(od, 0, R.id.img_count_remove, 1);
		assertEquals("2", row(od, 0, R.id.tv_count));
		assertEquals("已选 2 份", text(od, R.id.tv_num));
		assertEquals("满 ¥15 起送，还差 ¥7.00", text(od, R.id.tv_postmoney));
		od.findViewById(R.id.btn_submitorder).performClick();
		assertEquals("未达到起送金额", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(od).getNextStartedActivity());

		types.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One first main at 16 (18 before the discount) brings the total to 8 + 16 = 24, with 2
		// off and nothing lacking.
		tap(od, 0, R.id.img_count_add, 1);
		assertEquals("合计：¥24.00", text(od, R.id.tv_totalprice));
		assertEquals("已优惠 ¥2.00", text(od, R.id.tv_youhui));
		assertEquals("满 ¥15 起送，还差 ¥0.00", text(od, R.id.tv_postmoney));

		types.getChildAt(0).performClick();
		await(() -> dishes(od).getChildCount() == 2 && row(od, 0, R.id.tv_name).equals("紫菜蛋花汤"));
		// In the chosen list, removing both soups drops their row, leaving 1 portion.
		tap(od, 0, R.id.img_count_remove, 2);
		assertEquals(1, dishes(od).getChildCount());
		assertEquals("已选 1 份", text(od, R.id.tv_num));

		od.findViewById(R.id.btn_submitorder).performClick();
		Intent next = shadowOf(od).getNextStartedActivity();
		assertEquals(SubmitOrderActivity.class.getName(), next.getComponent().getClassName());
		// The submit screen receives the goods total of 16 and the fee of 5 as float extras.
		assertEquals(16f, next.getFloatExtra("data", 0), 0);
		assertEquals(5f, next.getFloatExtra("data1", 0), 0);
	}

	@Test
	public void aDishWithAnIntroductionOpensItsDetail() throws Exception {
		OrderDishActivity od = orderDishes();
		ListView list = dishes(od);
		// An item click opens the dish's detail; prices show with one decimal.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(od).getNextStartedActivity();
		assertEquals(GoodsDetailActivity.class.getName(), intent.getComponent().getClassName());
		GoodsDetailActivity detail = build(GoodsDetailActivity.class, intent);
		assertEquals("红烧肉饭", text(detail, R.id.tv_dishname));
		assertEquals("¥16.0", text(detail, R.id.tv_pricenow));
		assertEquals("¥18.0", text(detail, R.id.tv_priceold));
		assertEquals("红烧肉饭，家常快餐，米饭管饱", text(detail, R.id.tv_content));
		detail.findViewById(R.id.btn_back).performClick();
		assertTrue(detail.isFinishing());

		// 鱼香肉丝饭 has no discount: one price, none struck through
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_sprice).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.tv_sprice).getVisibility());
		list.performItemClick(list.getChildAt(1), 1, 1);
		GoodsDetailActivity plain = build(GoodsDetailActivity.class, shadowOf(od).getNextStartedActivity());
		assertEquals("¥16.0", text(plain, R.id.tv_pricenow));
		assertEquals(View.GONE, plain.findViewById(R.id.tv_priceold).getVisibility());
	}

	@Test
	public void aRecreatedDishScreenKeepsItsMerchantAndTheChosenCounts() throws Exception {
		OrderDishActivity od = orderDishes();
		tap(od, 0, R.id.img_count_add, 2);
		// The order screen's controller was the last one registered; recreate rebuilds the screen,
		// and the new instance is read from the same controller.
		ActivityController<?> controller = screens.get(screens.size() - 1);
		controller.recreate();
		OrderDishActivity again = (OrderDishActivity) controller.get();
		await(() -> dishes(again) != null && dishes(again).getChildCount() == 2);
		// the type's list comes back once
		assertEquals(1, ((ViewGroup) again.findViewById(R.id.fl_dishlist)).getChildCount());
		// Counts survive the rebuild: 2 remain chosen, and a further tap makes 3.
		assertEquals("已选 2 份", text(again, R.id.tv_num));
		assertEquals("2", row(again, 0, R.id.tv_count));
		tap(again, 0, R.id.img_count_add, 1);
		assertEquals("已选 3 份", text(again, R.id.tv_num));
	}

	@Test
	public void cashWithPointsPlacesTheOrderAndOpensTheOrderTab() throws Exception {
		// Two mains cost 2 × 16 = 32 after the discount, and 2 × 18 = 36 before it.
		SubmitOrderActivity so = submit(2);
		assertEquals("收货人：小明", text(so, R.id.tv_customer_name));
		assertEquals("地址：(城东区)东风路20号3单元", text(so, R.id.tv_customer_address));
		assertEquals("¥32.00", text(so, R.id.tv_totalprice));

		OrderDishesShowActivity shown = open(so, so.findViewById(R.id.ll_dishesshow_wai), OrderDishesShowActivity.class);
		assertEquals(1, ((GridView) shown.findViewById(R.id.grid_dishes)).getCount());
		View totals = (View) shown.findViewById(R.id.tv_pricetotal).getParent();
		assertEquals("优惠后合计：¥32.00", ((TextView) totals.findViewById(R.id.tv_pricenow)).getText().toString());
		assertEquals("原价合计：¥36.00", text(shown, R.id.tv_pricetotal));

		so.findViewById(R.id.btn_sureorder).performClick();
		// With no time picked, the order is refused and the cash box will not stay checked.
		assertEquals("请选择送达时间", ShadowToast.getTextOfLatestToast());
		CheckBox cash = so.findViewById(R.id.rb_crash);
		cash.performClick();
		assertFalse(cash.isChecked());
		assertEquals("请先选择送达时间", ShadowToast.getTextOfLatestToast());

		Calendar when = pickTomorrowNoon(so);
		// The shown time is year/month/day-12:00, formatted from the same Calendar.
		assertEquals(String.format("%1$tY/%1$tm/%1$td-12:00", when), text(so, R.id.tv_order_sendtime));
		cash.performClick();
		assertTrue(cash.isChecked());
		// The points line comes from the server; checking the box fills in 500 points, which take
		// 5 off 32 and leave 27.
		await(() -> text(so, R.id.tv_jifen_dikou).equals("100 积分可抵扣 1 元"));
		((CheckBox) so.findViewById(R.id.checkbox_jifen)).setChecked(true);
		assertEquals("500", ((EditText) so.findViewById(R.id.edit_use_jifen)).getText().toString());
		assertEquals("¥27.00", text(so, R.id.tv_totalprice));
		((EditText) so.findViewById(R.id.edit_remarks)).setText("少放辣");
		so.findViewById(R.id.btn_sureorder).performClick();
		await(so::isFinishing);

		JsonObject order = server.store().ordersOf("13800000000").get(0);
		// Cash is payType 4; payAmount stays 32 while the 500 points are recorded apart, and the
		// user's points drop to 0.
		assertEquals(4, order.get("payType").getAsInt());
		assertEquals(32.0, order.get("payAmount").getAsDouble(), 0);
		assertEquals(500, order.get("integration").getAsInt());
		assertEquals("少放辣", order.get("remarks").getAsString());
		assertEquals(when.getTimeInMillis(), order.get("deliveryTime").getAsLong());
		assertEquals(0, server.store().user("13800000000").get("vantages").getAsInt());
		// After the order is placed, the home tab ends on radio3.
		assertTrue(((RadioButton) main.findViewById(R.id.radio3)).isChecked());
	}

	@Test
	public void aShortBalanceOffersARechargeAndPointsBringTheOrderWithinIt() throws Exception {
		// Six mains, so the order exceeds the balance.
		SubmitOrderActivity so = submit(6);
		pickTomorrowNoon(so);
		CheckBox account = so.findViewById(R.id.rb_account);
		account.performClick();
		// The balance box stays unchecked; the dialog's button2 starts RechargeActivity, whose
		// intent is only inspected and never built.
		assertFalse(account.isChecked());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("账户余额不足，是否去充值？", ((TextView) ask.findViewById(R.id.dialog_showmessage)).getText().toString());
		ask.findViewById(R.id.button2).performClick();
		assertEquals(RechargeActivity.class.getName(), shadowOf(so).getNextStartedActivity().getComponent().getClassName());

		// 96 + 5 is over the balance of 100; 500 points take 5 off
		await(() -> text(so, R.id.tv_jifen_dikou).length() > 0);
		((CheckBox) so.findViewById(R.id.checkbox_jifen)).setChecked(true);
		// With the points applied the box can now be checked; balance pays as payType 5 with
		// payStatus 3, and 100 - 96 leaves 4.
		account.performClick();
		assertTrue(account.isChecked());
		so.findViewById(R.id.btn_sureorder).performClick();
		await(so::isFinishing);
		JsonObject order = server.store().ordersOf("13800000000").get(0);
		assertEquals(5, order.get("payType").getAsInt());
		assertEquals(3, order.get("payStatus").getAsInt());
		assertEquals(4.0, server.store().user("13800000000").get("money").getAsDouble(), 0);
		assertTrue(((RadioButton) main.findViewById(R.id.radio3)).isChecked());
	}

	@Test
	public void alipayAndWechatPlaceTheOrderAndTellTheUnpaidAnswer() throws Exception {
		// The alipay box and then the wechat box are tried, each with one main; netPayType follows
		// this order, 1 then 2.
		int[] boxes = { R.id.rb_alipay, R.id.rb_wechat };
		for (int i = 0; i < boxes.length; i++) {
			SubmitOrderActivity so = submit(1);
			pickTomorrowNoon(so);
			so.findViewById(boxes[i]).performClick();
			so.findViewById(R.id.btn_sureorder).performClick();
			await(so::isFinishing);
			assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
			// Index 0 must be the order just placed in each round for netPayType to match i + 1.
			JsonObject order = server.store().ordersOf("13800000000").get(0);
			assertEquals(i + 1, order.get("netPayType").getAsInt());
			// Status and payStatus 0 with the failure toast: the order exists but is unpaid.
			assertEquals(0, order.get("status").getAsInt());
			assertEquals(0, order.get("payStatus").getAsInt());
			assertTrue(((RadioButton) main.findViewById(R.id.radio3)).isChecked());
			// Closing mid-loop lets the next round build fresh screens, and it leaves the list
			// empty for the @After call.
			closeScreens();
		}
		// Each round placed its own order.
		assertEquals(2, server.store().ordersOf("13800000000").size());
	}
}
