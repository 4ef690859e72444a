/*
 * Drives MHandler against the in-process back end and checks what reaches the callback. Each reply
 * is recorded along with the thread it ran on. awaitReplies pumps the main Looper until the
 * expected count arrives, then fails if more came. Cases cover a paged success, a refusal carrying
 * the server's message and toast, a cached copy served before the fresh reply that replaces it,
 * and an unreachable server.
 */
package com.galletor.yikouguo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.tools.SharedUtil;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * MHandler against the back end's replacement, started in-process.
 */
public class MHandlerTest extends ServerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the callback on the main thread, and read on that same thread while await pumps
	 * the Looper.
	 */
	private final List<Message> replies = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();

	/**
	 * Records the thread as well, so a test can assert delivery on the main thread.
	 */
	private final MHandler.DataCallBack callBack = new MHandler.DataCallBack() {
		@Override
		public void returnMessage(Message message) {
			threads.add(Thread.currentThread());
			replies.add(message);
		}
	};

	/** Runs the main Looper until count replies have come. */
	private void awaitReplies(int count) {
		await(() -> replies.size() >= count);
		// Exact equality catches extra replies that landed in the same Looper pass.
		assertEquals(count, replies.size());
	}

	@Test
	public void successReachesTheMainThreadWithDataAndPage() throws Exception {
		RequestParams params = new RequestParams();
		params.add("open_id", "u1");
		params.add("page", "1");
		params.add("rows", "20");
		new MHandler(context, "Android/User/selectUseMoneyList.do", params, false, null, null,
				true, false, callBack);

		awaitReplies(1);
		Message reply = replies.get(0);
		assertSame(Looper.getMainLooper().getThread(), threads.get(0));
		assertEquals(0, reply.what);
		// Parsing only: it throws, failing the test, if data is not a JSON array.
		new JSONArray(reply.getData().getString("data"));
		// Paging comes in its own "page" bundle entry; for page 1 its currentPage is 1.
		assertEquals(1, new JSONObject(reply.getData().getString("page")).getInt("currentPage"));
	}

	@Test
	public void refusalBringsTheServersCodeAndMessage() throws Exception {
		RequestParams params = new RequestParams();
		params.add("phoneNum", "13800000000");
		params.add("password", "wrong-password");
		// This overload takes one more boolean; with it the test expects the server's message to
		// appear as a toast.
		new MHandler(context, "Android/Login/normal.do", params, false, null, null,
				true, false, callBack, true);

		awaitReplies(1);
		Message reply = replies.get(0);
		assertNotEquals(0, reply.what);
		assertEquals("密码错误", reply.getData().getString("msg"));
		// On refusal, data is the empty string rather than null, so callers' null-or-empty checks
		// catch it either way.
		assertEquals("", reply.getData().getString("data"));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedCopyIsServedFirstThenReplaced() throws Exception {
		SharedPreferences sp = context.getSharedPreferences("user_share", Context.MODE_PRIVATE);
		// Written with the same AES helper MHandler reads with, under the key passed to it as the
		// cache key.
		SharedUtil.commitAESInfo(sp, "my_addresslist", "[{\"id\":\"old\"}]");
		RequestParams params = new RequestParams();
		params.add("openId", "u1");
		new MHandler(context, "Android/Address/select.do", params, true, sp, "my_addresslist",
				false, false, callBack);

		// Two replies, both with what 0: first the stored copy, then the server's list.
		awaitReplies(2);
		assertEquals(0, replies.get(0).what);
		assertEquals("[{\"id\":\"old\"}]", replies.get(0).getData().getString("data"));
		assertEquals(0, replies.get(1).what);
		String fresh = replies.get(1).getData().getString("data");
		assertEquals("a1", new JSONArray(fresh).getJSONObject(0).getString("id"));
		// The fresh reply overwrites the stored copy, so the next request starts from it.
		assertEquals(fresh, SharedUtil.getAESInfo(sp, "my_addresslist"));
	}

	@Test
	public void missingServerEndsInNonZeroWhat() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that was free a moment ago, so the
		// connection is expected to fail.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Overrides the property set in ServerTest; stopServer clears it after the test.
		System.setProperty("yikouguo.url", "http://127.0.0.1:" + port + "/");
		new MHandler(context, "Android/Site/select/3/All.do", null, false, null, null,
				true, false, callBack);

		awaitReplies(1);
		assertTrue(replies.get(0).what != 0);
		assertEquals("", replies.get(0).getData().getString("data"));
		// Connection failures show the app's connectexception string instead of a server message.
		assertEquals(context.getString(R.string.connectexception), ShadowToast.getTextOfLatestToast());
	}
}
