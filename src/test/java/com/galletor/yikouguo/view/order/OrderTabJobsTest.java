/*
 * Exercises the order tab of MainActivity against the ServerTest server, and every test starts
 * with orderTab. That method seeds the eight orders of ORDERS, signs in and opens the tab. The row
 * helpers look up whichever RefreshListView is shown, populate it and identify rows by their
 * tv_status text, so a test can act on "配送中" without knowing its position. Tests click row
 * buttons, detail screens and dialogs, then check both the screen and the stored status, which
 * status reads. The controller is kept so a test can recreate MainActivity, after which main must
 * be read again.
 */
package com.galletor.yikouguo.view.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.definewidget.RefreshListView;
import com.galletor.yikouguo.definewidget.scanpic.CheckImgActivity;
import com.galletor.yikouguo.definewidget.scanpic.CheckImgBean;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.view.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The order tab's jobs, from MainActivity with u1 signed in. u1 has eight orders from b1 to a1,
 * newest first o1..o8, in the states 0, 2, 3, 4, 6, 7, 8, 10 (the merchant's steps done by the store).
 */
public class OrderTabJobsTest extends ServerTest {

	/**
	 * Step lists shared by several orders, as single-quoted JSON objects spliced into each order's
	 * steps array; courier:true marks the step that the track screen shows with the courier.
	 */
	private static final String SUBMITTED = "{texts:'订单已提交，等待商家接单'}", BY_BALANCE = "{texts:'余额支付成功，等待商家接单'}",
			ACCEPTED = "{texts:'商家已接单，正在准备'}", SENT = "{texts:'配送员已取餐，正在配送',courier:true}",
			DONE = "{texts:'订单已送达，交易完成'}";
	/** id, status, payType, netPayType, payStatus, goods, steps */
	private static final String[][] ORDERS = {
			{ "o1", "0", "1", "1", "0", "{g1_1:2}", "{texts:'订单已提交，等待支付'}" },
			{ "o2", "2", "0", "0", "0", "{g1_2:1,g1_3:1}", SUBMITTED },
			{ "o3", "3", "2", "0", "3", "{g1_1:1,g1_4:1}", BY_BALANCE + "," + ACCEPTED },
			{ "o4", "4", "2", "0", "3", "{g1_2:2}", BY_BALANCE + "," + ACCEPTED + "," + SENT },
			{ "o5", "6", "0", "0", "3", "{g1_1:1,g1_3:1}", SUBMITTED + "," + ACCEPTED + "," + SENT + "," + DONE },
			{ "o6", "7", "0", "0", "3", "{g1_1:1,g1_3:2}", SUBMITTED + "," + ACCEPTED + "," + SENT + "," + DONE + ",{texts:'已评价'}" },
			{ "o7", "8", "2", "0", "3", "{g1_1:1,g1_2:1}", BY_BALANCE + "," + ACCEPTED + ",{texts:'已申请退款：不想要了'}" },
			{ "o8", "10", "0", "0", "0", "{g1_4:3}", SUBMITTED + ",{texts:'订单已取消'}" } };

	/**
	 * Holds the picked images of the rating test; the rule deletes them after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so a test can recreate the activity; main must then be taken from it again.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity main;

	/**
	 * ago is i + 1, so o1 is the most recent order, matching the newest-first lists; only o2 gets
	 * the remark 少放辣. radio3 opens the order tab, and the wait ends once any row shows.
	 */
	private MainActivity orderTab() throws Exception {
		for (int i = 0; i < ORDERS.length; i++) {
			String[] o = ORDERS[i];
			// Ids and other values go in unquoted; Gson's parseString reads leniently, so it
			// accepts them as strings.
			server.store().addOrder(JsonParser.parseString("{id:" + o[0] + ",status:" + o[1] + ",payType:" + o[2]
					+ ",netPayType:" + o[3] + ",payStatus:" + o[4] + ",goods:" + o[5] + ",steps:[" + o[6] + "],ago:" + (i + 1)
					+ ",user:u1,business:b1,address:a1,remarks:'" + (i == 1 ? "少放辣" : "") + "'}").getAsJsonObject());
		}
		signIn("13800000000", "123456");
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		main.findViewById(R.id.radio3).performClick();
		await(() -> statuses().size() > 0);
		return main;
	}

	/** The list of the sub-tab on screen. */
	private RefreshListView list() {
		return find(main.getWindow().getDecorView());
	}

	/**
	 * Depth-first, returning the first shown RefreshListView, so the hidden lists of other
	 * sub-tabs are skipped; null if none is shown.
	 */
	private static RefreshListView find(View v) {
		if (v instanceof RefreshListView && v.isShown())
			return (RefreshListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				RefreshListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/** The rows on screen, by their status texts. */
	private List<String> statuses() {
		List<String> out = new ArrayList<>();
		for (View row : rows())
			out.add(((TextView) row.findViewById(R.id.tv_status)).getText().toString());
		return out;
	}

	/**
	 * populateItems makes the list build its children from the adapter; children without
	 * tv_status, such as the footer, are left out. Empty when no list is shown.
	 */
	private List<View> rows() {
		List<View> out = new ArrayList<>();
		ListView list = list();
		if (list == null)
			return out;
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.tv_status) != null)
				out.add(list.getChildAt(i));
		return out;
	}

	/**
	 * Throws if no row has that status; if several share it, the first is taken.
	 */
	private View row(String status) {
		return rows().get(statuses().indexOf(status));
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static void confirm() {
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
	}

	@Test
	public void listsShowEachTabsOrdersNewestFirstWithTheirButtonsPagedAndRefreshed() throws Exception {
		orderTab();
		// The eight statuses follow the ORDERS states 0, 2, 3, 4, 6, 7, 8 and 10, in that order.
		assertEquals(List.of("待支付", "待接单", "备餐中", "配送中", "已送达，待评价", "已完成", "退款中", "订单已取消"), statuses());
		View unpaid = row("待支付");
		assertEquals("¥37.0", text(unpaid, R.id.tv_money));
		assertTrue(text(unpaid, R.id.tv_deliverytime).startsWith("下单时间："));
		assertEquals("去支付", text(unpaid, R.id.btn2));
		assertEquals(View.GONE, row("备餐中").findViewById(R.id.btn2).getVisibility());
		assertEquals("确认收货", text(row("配送中"), R.id.btn2));
		assertEquals("立即评价", text(row("已送达，待评价"), R.id.btn2));
		assertEquals(View.GONE, row("已完成").findViewById(R.id.btn1).getVisibility());
		assertEquals("删除订单", text(row("已完成"), R.id.btn2));

		// five newer orders arrive; pulling the list down shows the first ten, its footer the rest
		for (int i = 0; i < 5; i++) {
			// Copies of o2 with new ids and current times, later than every seeded order, so they
			// sort first.
			JsonObject o = server.store().order("o2").deepCopy();
			o.addProperty("id", "n" + i);
			o.addProperty("createTime", System.currentTimeMillis() + i);
			server.store().orders.add(o);
		}
		RefreshListView list = list();
		// A pull made by hand: down at y 10, moves in 200 px steps to 900, then up, with event
		// times rising along the way.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 900; y += 200)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 900, 0));
		// The refresh reloads the first page of ten: the five new orders (n4 first), then o1 to
		// o5.
		await(() -> statuses().size() == 10);
		assertEquals(List.of("待接单", "待接单", "待接单", "待接单", "待接单", "待支付"), statuses().subList(0, 6));
		// The footer loads the three left, thirteen in all, ending with o8.
		list.findViewById(R.id.load_more_view).performClick();
		await(() -> statuses().size() == 13);
		assertEquals("订单已取消", statuses().get(12));
		// a change of type shows the first page of the new type's orders
		EventBus.getDefault().post(2);
		await(() -> statuses().equals(List.of("已完成", "订单已取消")));

		// Each sub-tab shows its own states: sent shows 4 and 6, finish shows 7 and 10, refund
		// shows 8.
		main.findViewById(R.id.radio_order_sended).performClick();
		await(() -> statuses().equals(List.of("配送中", "已送达，待评价")));
		main.findViewById(R.id.radio_order_finish).performClick();
		await(() -> statuses().equals(List.of("已完成", "订单已取消")));
		main.findViewById(R.id.radio_oder_tuikuan).performClick();
		await(() -> statuses().equals(List.of("退款中")));
	}

	@Test
	public void aRowOpensTheDetailAndItsGoods() throws Exception {
		orderTab();
		// The 待接单 row is o2; its detail offers only 取消订单 and shows the contacts of b1 and a1 and
		// the remark.
		row("待接单").performClick();
		Activity detail = next(main, OrderDetailActivity.class);
		await(() -> text(detail, R.id.tv_ordernum).endsWith("o2"));
		assertEquals("待接单", text(detail, R.id.bar_title));
		assertEquals("取消订单", text(detail, R.id.btn_handle1));
		assertEquals(View.GONE, detail.findViewById(R.id.btn_handle2).getVisibility());
		assertEquals("老王快餐", text(detail, R.id.tv_contact));
		assertEquals("小明", text(detail, R.id.tv_contact2));
		assertEquals("城东区,东风路20号3单元", text(detail, R.id.tv_detailaddr2));
		assertEquals("少放辣", text(detail, R.id.tv_content));
		assertEquals("¥20.00", text(detail, R.id.tv_goodsmoney));
		assertEquals("¥25.0(已优惠 ¥0.00)", text(detail, R.id.tv_totalprice));

		// the goods stay on screen when it turns
		detail.findViewById(R.id.ll_dishesshow2).performClick();
		// Builds the screen from the intent the detail started; recreate rebuilds it as a rotation
		// would, and the grid must still hold both of o2's goods.
		ActivityController<OrderDishesShowActivity> dishes = Robolectric.buildActivity(OrderDishesShowActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().recreate();
		assertEquals(2, ((GridView) dishes.get().findViewById(R.id.grid_dishes)).getAdapter().getCount());
		assertTrue(text(dishes.get(), R.id.tv_pricetotal).endsWith("¥20.00"));
	}

	@Test
	public void rowActionsCancelDeleteAndPayChangeTheOrderAndTheListReloads() throws Exception {
		orderTab();
		// btn2 on the 待接单 row cancels o2 once confirmed; that row, second on screen, then shows
		// 订单已取消, and the store holds 10.
		row("待接单").findViewById(R.id.btn2).performClick();
		confirm();
		await(() -> statuses().get(1).equals("订单已取消"));
		assertEquals(10, status("o2"));

		// after the screen turns, a row asks on the new screen
		screen.recreate();
		main = screen.get();
		await(() -> statuses().size() == 8);
		// Row 7 is o8, which is cancelled; its btn2 deletes it, so the store marks it _deleted and
		// the list drops to seven.
		rows().get(7).findViewById(R.id.btn2).performClick();
		assertSame(main, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		confirm();
		await(() -> statuses().size() == 7);
		assertTrue(server.store().order("o8").has("_deleted"));

		// the Alipay stand-in answers unpaid: the order stays unpaid
		row("待支付").findViewById(R.id.btn2).performClick();
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, status("o1"));
	}

	@Test
	public void detailActionsConfirmArrivalAndAskARefundWithAReason() throws Exception {
		orderTab();
		// o4 is on its way; confirming arrival in its detail moves it to 6, and the tab's fourth
		// row follows.
		row("配送中").performClick();
		Activity delivering = next(main, OrderDetailActivity.class);
		await(() -> text(delivering, R.id.btn_handle1).equals("确认收货"));
		delivering.findViewById(R.id.btn_handle1).performClick();
		confirm();
		await(() -> text(delivering, R.id.bar_title).equals("已送达，待评价"));
		assertEquals(6, status("o4"));
		await(() -> statuses().get(3).equals("已送达，待评价"));

		row("备餐中").performClick();
		Activity preparing = next(main, OrderDetailActivity.class);
		await(() -> text(preparing, R.id.btn_handle2).equals("申请退款"));
		// Confirming with an empty reason is refused by a toast; the dialog is opened again, and a
		// padded reason goes through, taking o3 to 8.
		preparing.findViewById(R.id.btn_handle2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		assertEquals("请填写退款原因", ShadowToast.getTextOfLatestToast());
		preparing.findViewById(R.id.btn_handle2).performClick();
		Dialog reason = ShadowDialog.getLatestDialog();
		((TextView) reason.findViewById(R.id.edit_reason)).setText("  不想要了  ");
		reason.findViewById(R.id.button2).performClick();
		await(() -> text(preparing, R.id.bar_title).equals("退款中"));
		assertEquals(8, status("o3"));
		assertEquals("处理中", text(preparing, R.id.btn_handle2));
	}

	@Test
	public void trackShowsTheOrdersStepsWithTheCourier() throws Exception {
		orderTab();
		// btn1 on the delivering row opens the track screen for o4.
		row("配送中").findViewById(R.id.btn1).performClick();
		Activity track = next(main, OrderFellowActivity.class);
		assertTrue(text(track, R.id.tv_ordernum).endsWith("o4"));
		assertEquals("账户余额支付", text(track, R.id.tv_orderpaytype));
		ListView steps = track.findViewById(R.id.listview_orderfellow);
		// o4 has three steps, BY_BALANCE, ACCEPTED and SENT. The SENT step has courier set, so it
		// adds the courier's name and phone on a new line, and the last step hides its connecting
		// line.
		await(() -> steps.getAdapter().getCount() == 3);
		shadowOf(steps).populateItems();
		assertEquals("商家已接单，正在准备", text(steps.getChildAt(1), R.id.tv_fellowcontent));
		assertEquals("配送员已取餐，正在配送\n张师傅,联系电话13900000009", text(steps.getChildAt(2), R.id.tv_fellowcontent));
		assertEquals(View.GONE, steps.getChildAt(2).findViewById(R.id.view_line).getVisibility());
	}

	@Test
	public void rateAFinishedOrderWithStarsACommentAndPhotos() throws Exception {
		orderTab();
		row("已送达，待评价").findViewById(R.id.btn2).performClick();
		Activity rate = next(main, Order_AssessmentActivity.class);
		assertEquals("老王快餐", text(rate, R.id.tv_merchant_name));
		((RatingBar) rate.findViewById(R.id.ratingBar_service)).setRating(4);
		((TextView) rate.findViewById(R.id.edit_assessmentContent)).setText("红烧肉很香，米饭管饱，送得也快");
		// The comment has 15 characters, against a limit of 100.
		assertEquals("15/100", text(rate, R.id.current_charnum));

		// one shot from the camera, two from the picker; then one of them is taken off again
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		rate.findViewById(R.id.image_addpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.getpic_fromcamer).performClick();
		Intent camera = shadowOf(rate).getNextStartedActivity();
		// Writes a picture where the camera intent's EXTRA_OUTPUT points, then delivers RESULT_OK
		// as if the shot had been taken.
		image(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(rate).receiveResult(camera, Activity.RESULT_OK, null);
		rate.findViewById(R.id.image_addpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.getpic_fromsdcard).performClick();
		Intent picker = shadowOf(rate).getNextStartedActivity();
		assertEquals(CheckImgActivity.class.getName(), picker.getComponent().getClassName());
		// The picker's result is read from the shared CheckImgBean list, so the test fills that
		// list with two files before returning RESULT_OK.
		List<String> picked = CheckImgBean.getImgBean().getListImg();
		picked.clear();
		picked.add(image(tmp.newFile("a.png")).getPath());
		picked.add(image(tmp.newFile("b.png")).getPath());
		shadowOf(rate).receiveResult(picker, Activity.RESULT_OK, null);
		ViewGroup thumbs = rate.findViewById(R.id.ll_addpic);
		assertEquals(4, thumbs.getChildCount());
		// Child 2 is the second picked picture; once confirmed, it also leaves the shared list,
		// which keeps only a.png.
		thumbs.getChildAt(2).performClick();
		confirm();
		assertEquals(List.of(picked.get(0)), picked);
		assertEquals(3, thumbs.getChildCount());

		rate.findViewById(R.id.bar_right_button).performClick();
		await(rate::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(7, status("o5"));
		// The comment sent last carries the rating, the text and the two pictures that remain.
		JsonObject comment = server.store().comments.get(server.store().comments.size() - 1);
		assertEquals("红烧肉很香，米饭管饱，送得也快", comment.get("comment").getAsString());
		assertEquals(4, comment.get("favourableComment").getAsInt());
		assertEquals(2, comment.getAsJsonArray("comment_Images").size());
		await(() -> statuses().get(4).equals("已完成"));
	}

	@Test
	public void refusalsAnOpenOrderIsNotDeletedAShortCommentNotSent() throws Exception {
		orderTab();
		Calendar made = Calendar.getInstance();
		// Calls the delete request directly, because o2's row offers no delete; Calendar months
		// start at 0, hence the + 1.
		HttpMethodUtil.method_DeleteOrder(main, "o2", "" + made.get(Calendar.YEAR), "" + (made.get(Calendar.MONTH) + 1));
		await(() -> "该订单还不能删除".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!server.store().order("o2").has("_deleted"));

		row("已送达，待评价").findViewById(R.id.btn2).performClick();
		Activity rate = next(main, Order_AssessmentActivity.class);
		((TextView) rate.findViewById(R.id.edit_assessmentContent)).setText(" 好吃，下次还来买 ");
		rate.findViewById(R.id.bar_right_button).performClick();
		assertEquals("评价内容不能少于10个字", ShadowToast.getTextOfLatestToast());
		assertTrue(!rate.isFinishing());
		assertEquals(6, status("o5"));
	}

	private int status(String id) {
		return server.store().order(id).get("status").getAsInt();
	}

	/** A small picture at f. */
	private static File image(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}
