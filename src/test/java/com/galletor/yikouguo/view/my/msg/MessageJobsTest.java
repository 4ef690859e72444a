/*
 * Follows messages from the server into the local t_msg table and onto MessageActivity, for user
 * u1. Each test first runs MsgService by hand and waits on stored() until the database holds the
 * expected count, then opens the screen from the Mine tab. The first test moves one order through
 * two states, refreshes with a pull-down drag, and checks that leaving the screen sets every
 * stored state to 0. The second pages twelve stored messages.
 */
package com.galletor.yikouguo.view.my.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.dao.Msg;
import com.galletor.yikouguo.dao.MsgDaoImpl;
import com.galletor.yikouguo.service.MsgService;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.view.my.MineTest;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Messages: the server writes one when an order of the user changes state; the message service
 * started at sign-in and the screen's pull to refresh store them unread in t_msg.
 */
public class MessageJobsTest extends MineTest {

	/**
	 * Reads u1's rows straight from the database, newest first, so the assertions see what was
	 * written rather than what the list shows.
	 */
	private List<Msg> stored() {
		return new MsgDaoImpl(RuntimeEnvironment.getApplication())
				.rawQuery("select * from t_msg where uid=? order by createTime desc", new String[] { "u1" });
	}

	@Test
	public void serviceAndPullToRefreshStoreNewMessagesUnreadAndLeavingMarksThemRead() throws Exception {
		String id = order(0, 0);
		signIn("13800000000", "123456");
		Application app = RuntimeEnvironment.getApplication();
		// The helper only requests the service; Robolectric records the start without running it,
		// so the test builds the service from that intent and calls startCommand itself.
		HelperUtil.startMsgService(app);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MsgService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(MsgService.class, started).create().startCommand(0, 1);
		// The order from order(0, 0) gives u1 one state change, and so one message.
		await(() -> stored().size() == 1);

		MessageActivity screen = openFromMine(R.id.tv_my_message, MessageActivity.class);
		ListView list = screen.findViewById(R.id.listview_order);
		assertEquals(1, rows(list));
		assertEquals(View.GONE, screen.findViewById(R.id.no_msg_view).getVisibility());
		assertEquals("订单号：" + server.store().order(id).get("orderNo").getAsString(),
				text(row(list, 0), R.id.tv_ordernum));
		assertTrue(text(row(list, 0), R.id.tv_messagecontent).contains("等待商家接单"));
		// Unread rows show view_newmark.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.view_newmark).getVisibility());

		// the merchant accepts; pull the list down and let go
		server.store().step(id, 3);
		// Drags 600 px further down from near the bottom and releases, which triggers the refresh
		// that fetches the message about the accepted order.
		drag(list, list.getWidth() / 2f, list.getHeight() - 10, 0, 600);
		await(() -> rows(list) == 2);
		assertTrue(text(row(list, 0), R.id.tv_messagecontent).contains("商家已接单"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.view_newmark).getVisibility());
		assertEquals(2, stored().size());
		// While the screen is open, the newest stored row has state 1; leaving sets every row to
		// 0.
		assertEquals(1, stored().get(0).getState());

		screen.findViewById(R.id.bar_left_button).performClick();
		assertTrue(screen.isFinishing());
		// Waits, because the marking can complete after finish is called.
		await(() -> stored().stream().allMatch(m -> m.getState() == 0));
		assertEquals(2, stored().size());
	}

	/** Twelve messages stored from one batch, newest first: the older page holds the two oldest. */
	@Test
	public void olderPageFollowsTheShownOrder() throws Exception {
		// Times one minute apart make 消息12 the newest and 消息1 the oldest.
		for (int i = 1; i <= 12; i++) {
			JsonObject m = new JsonObject();
			m.addProperty("id", "t" + i);
			m.addProperty("msg", "消息" + i);
			m.addProperty("createTime", 1700000000000L + i * 60000);
			m.addProperty("_user", "u1");
			server.store().msgs.add(m);
		}
		signIn("13800000000", "123456");
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(MsgService.class, new Intent(app, MsgService.class)).create().startCommand(0, 1);
		await(() -> stored().size() == 12);

		MessageActivity screen = openFromMine(R.id.tv_my_message, MessageActivity.class);
		ListView list = screen.findViewById(R.id.listview_order);
		// Ten rows fit on the first page; loading more adds the last two, ending with the oldest.
		assertEquals(10, rows(list));
		loadMore(list);
		assertEquals(12, rows(list));
		assertEquals("消息1", text(row(list, 11), R.id.tv_messagecontent));
	}
}
