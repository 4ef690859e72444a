package com.galletor.yikouguo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.view.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simple.eventbus.EventBus;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the tests that reach the back end: its replacement runs in-process on a free port and
 * the app reaches it through the "yikouguo.url" setting; the session starts signed out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	protected BackendServer server;

	@Before
	public void startServer() {
		server = BackendServer.start(0);
		System.setProperty("yikouguo.url", server.url());
		CommParam.instance = null;
	}

	@After
	public void stopServer() throws Exception {
		System.clearProperty("yikouguo.url");
		server.stop();
		// The screens of one test stay subscribed, the HTTP client keeps its pooled connections and the
		// tab index is static: the next test starts anew.
		Field bus = EventBus.class.getDeclaredField("sDefault");
		bus.setAccessible(true);
		bus.set(null, null);
		Field client = MHandler.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(null, null);
		MainActivity.value = 0;
	}

	/** Runs the main Looper, its clock keeping pace, until done holds, for at most 20 s. */
	protected void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts the screen that from started last, checking that it is screen. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Signs the seeded user in as LoginActivity does with the server's reply. */
	protected void signIn(String phone, String pwd) throws Exception {
		URL url = new URL(server.url() + "Android/Login/normal.do?phoneNum=" + phone + "&password=" + pwd);
		JsonObject data;
		try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("data");
		}
		SharedPreferences userShare = RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE);
		String openId = data.get("openId").getAsString();
		CommParam.getInstance().setUid(openId);
		SharedUtil.commitAESInfo(userShare, "openId", openId);
		HelperUtil.saveUserInfo(userShare, pwd, data.get("user").toString());
	}
}
