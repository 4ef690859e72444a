package com.galletor.yikouguo.view.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Base of the Mine tab's screen tests: the seeded user u1 signs in, MainActivity opens, radio4
 * shows MyFragment, and one of its entries is clicked.
 */
public abstract class MineTest extends ServerTest {

	/** Signs u1 in, opens the Mine tab, clicks entry and starts the screen it opens. */
	protected <T extends Activity> T openFromMine(int entry, Class<T> screen) throws Exception {
		signIn("13800000000", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.radio4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View mine = null;
		for (Fragment f : main.getFragmentManager().getFragments())
			if (f instanceof MyFragment)
				mine = f.getView();
		mine.findViewById(entry).performClick();
		return next(main, screen);
	}

	/** The last dialog still showing that holds a view with this id, or null. */
	protected static Dialog dialogWith(int id) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null)
				return shown.get(i);
		return null;
	}

	/** The message of the last prompt (DialogUtil.commonDialog2) still showing, or null. */
	protected static String prompt() {
		Dialog d = dialogWith(R.id.dialog_showmessage);
		return d == null ? null : text(d.getWindow().getDecorView(), R.id.dialog_showmessage);
	}

	/** The data rows of a list (without its headers and footers). */
	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A fresh view of data row i. */
	protected static View row(ListView list, int i) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** A finger's DOWN at (x, y), two MOVEs towards (x + dx, y + dy), and UP there. */
	protected static void drag(View v, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] steps = { 0, 0.1f, 1, 1 };
		for (int i = 0; i < actions.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], x + dx * steps[i], y + dy * steps[i], 0));
	}

	/** Clicks a RefreshListView's load-more footer. */
	protected static void loadMore(ListView list) {
		View v = list.findViewById(R.id.load_more_tv);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	/** Calls a path of the server (GET) and returns the reply's data, failing on a refusal. */
	protected JsonObject call(String pathAndQuery) throws Exception {
		URL url = new URL(server.url() + pathAndQuery.replace("[", "%5B").replace("]", "%5D"));
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			JsonObject reply = JsonParser.parseReader(in).getAsJsonObject();
			assertEquals(reply.toString(), 0, reply.getAsJsonObject("state").get("code").getAsInt());
			return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : null;
		}
	}

	/** u1 orders one 16.00 dish from b1 (5.00 delivery) to a1; returns the order's id. */
	protected String order(int payType, int points) throws Exception {
		return call("Android/Orders/save.do?open_id=u1&business_id=b1&address_id=a1&site_id=s1"
				+ "&goodsInfos[0].goods_id=g1_1&goodsInfos[0].selectNums=1&deliveryTime=2030/01/01-12:00:00"
				+ "&payType=" + payType + "&integration=" + points).get("id").getAsString();
	}
}
