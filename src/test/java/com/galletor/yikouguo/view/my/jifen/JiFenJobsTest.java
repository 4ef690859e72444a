/*
 * Seeds one delivered order and twenty point records for u1, then opens the points screen from the
 * Mine tab. It checks the total, the first page of records, and the page the footer loads.
 */
package com.galletor.yikouguo.view.my.jifen;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.view.my.MineTest;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * My points from the Mine tab: the points and their records, paged.
 */
public class JiFenJobsTest extends MineTest {

	@Test
	public void pointsAndRecordsPaged() throws Exception {
		// 100 points spent on an order paid from the balance; delivered, it earns one a whole unit paid
		String id = order(5, 100);
		// Steps the order through states 3, 4 and 6, reaching the delivered state that earns
		// points.
		for (int status : new int[] { 3, 4, 6 })
			server.store().step(id, status);
		// The record times rise by one millisecond per record, so YK19 is the newest of these and
		// YK0 the oldest.
		for (int i = 0; i < 20; i++) {
			JsonObject r = new JsonObject();
			r.addProperty("time", "" + (1600000000000L + i));
			r.addProperty("orderNo", "YK" + i);
			r.addProperty("optionType", 2);
			r.addProperty("integral", "1");
			r.addProperty("_user", "u1");
			server.store().pointRecords.add(r);
		}
		JIFenActivity screen = openFromMine(R.id.tv_jifen, JIFenActivity.class);
		ListView list = screen.findViewById(R.id.listview_jifen);
		await(() -> list.getAdapter() != null && rows(list) > 0);
		assertEquals("420", ((TextView) screen.findViewById(R.id.tv_jifen)).getText().toString());
		// The first page shows twenty of the twenty-three records.
		assertEquals(20, rows(list));
		String orderNo = "订单号：" + server.store().order(id).get("orderNo").getAsString();
		View earned = row(list, 0), spent = row(list, 1);
		assertEquals(orderNo, text(earned, R.id.tv_ordernum));
		assertEquals("+20", text(earned, R.id.tv_jifen));
		assertEquals("获得", text(earned, R.id.tv_memo));
		assertEquals(orderNo, text(spent, R.id.tv_ordernum));
		assertEquals("-100", text(spent, R.id.tv_jifen));
		assertEquals("消费", text(spent, R.id.tv_memo));
		assertEquals("+500", text(row(list, 2), R.id.tv_jifen));
		assertEquals("时间：2023-11-14", text(row(list, 2), R.id.tv_time).substring(0, 13));

		// The footer loads the remaining three, ending with the oldest (YK0), and then reports
		// that there is no more data.
		loadMore(list);
		await(() -> rows(list) == 23);
		assertEquals("订单号：YK0", text(row(list, 22), R.id.tv_ordernum));
		assertEquals(screen.getString(R.string.app_list_noMoreData),
				((TextView) list.findViewById(R.id.load_more_tv)).getText().toString());
	}
}
