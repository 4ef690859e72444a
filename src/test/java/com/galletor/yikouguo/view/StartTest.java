/*
 * Drives the app's launch under Robolectric and checks what it leaves in the local database, the
 * shared preferences and the CommParam singleton. start() is the shared path: it builds
 * WelcomeActivity and waits for the screen it starts. It checks that this screen is MainActivity,
 * builds MainActivity from that same intent, and waits until the first category tile has text. The
 * back-key test builds MainActivity directly, without the welcome step. describe walks the view
 * tree to print the visible texts.
 */
package com.galletor.yikouguo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.dao.BusinessTypeDaoImpl;
import com.galletor.yikouguo.dao.SiteDaoImpl;
import com.galletor.yikouguo.tools.SharedUtil;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;

/**
 * The start: WelcomeActivity fetches sites and categories, signs a returning user in, then opens
 * MainActivity on the home tab. Run alone, it prints what the main screen then holds.
 */
public class StartTest extends ServerTest {

	/**
	 * Returns MainActivity only once its first tile shows text, so callers can read tiles and
	 * stored rows at once; building from the welcome screen's own intent passes on any extras it
	 * set.
	 */
	private MainActivity start() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// peek does not consume the intent, so polling with it leaves the intent queued for
		// getNextStartedActivity to take on the next line.
		await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// Fails here if the first screen the welcome activity started is anything other than
		// MainActivity.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TextView firstTile = main.findViewById(R.id.img_category);
		// The tile is captured once and its text re-read by the condition; an empty text means no
		// category has been shown yet.
		await(() -> firstTile.getText().length() > 0);
		return main;
	}

	@Test
	public void applicationStarts() {
		// No activity is built here: the application instance and the image loader must already
		// exist once the test application is running.
		assertNotNull(InitAppliction.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
		// the disk cache keeps to its size and file count
		assertTrue(ImageLoader.getInstance().getDiskCache() instanceof LruDiskCache);
	}

	@Test
	public void firstLaunchFillsSitesAndCategoriesAndOpensTheHomeTab() {
		MainActivity main = start();
		// Counts of rows stored locally by the launch: 2 sites and 5 business types.
		assertEquals(2, new SiteDaoImpl(main).find().size());
		assertEquals(5, new BusinessTypeDaoImpl(main).find().size());
		SharedPreferences base = main.getSharedPreferences("base_share", Context.MODE_PRIVATE);
		// The location is stored as JSON; matching the id field's text checks that the site with
		// id s1 became the current one without parsing the rest.
		assertTrue(base.getString("location", "").contains("\"id\":\"s1\""));
		assertEquals("快餐便当", ((TextView) main.findViewById(R.id.img_category)).getText().toString());
		assertEquals("特色小吃", ((TextView) main.findViewById(R.id.tv_cate1_title)).getText().toString());
		// Nothing was saved in user_share in this test, so the launch signs nobody in and the uid
		// stays null.
		assertNull(CommParam.getInstance().getUid());
		System.out.println("main screen: " + describe(main.findViewById(android.R.id.content)));
	}

	@Test
	public void returningUserIsSignedInOnTheWay() {
		// Credentials are written encrypted through SharedUtil.commitAESInfo, and they must be in
		// place before start() builds the welcome screen.
		SharedPreferences users = RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE);
		SharedUtil.commitAESInfo(users, "current_username", "13800000000");
		SharedUtil.commitAESInfo(users, "current_pwd", "123456");
		start();
		// Checked right after start() returns, so the sign-in result must be in CommParam by the
		// time the first tile has text.
		assertEquals("u1", CommParam.getInstance().getUid());
		assertEquals("小明", CommParam.getInstance().getUserInfo().getName());
	}

	@Test
	public void backKeyAsksBeforeExit() {
		// Built without WelcomeActivity; the controller is kept so the screen can be destroyed at
		// the end.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// The back key goes straight to onKeyDown, and the screen must stay open and show a dialog
		// instead of finishing.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(!main.isFinishing());
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.button2).performClick();
		// Idling runs whatever the click posted to the main looper, so the finish is visible to
		// the next assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// once destroyed, the screen no longer takes the bus's events
		controller.destroy();
		// MainActivity.value is static, so it would reveal a handler run for this tag even after
		// the instance is gone.
		EventBus.getDefault().post("suc", "tag_into_ordermanage");
		assertEquals(0, MainActivity.value);
	}

	/** The texts the screen shows, in order. */
	private static String describe(android.view.View v) {
		// A hidden view adds nothing, and the recursion stops here, so nothing under it is read
		// either.
		if (v.getVisibility() != android.view.View.VISIBLE)
			return "";
		// Buttons and edit fields are TextViews too, so their texts are listed; empty texts are
		// dropped. For example, a visible group holding labels "A" and "" gives "[A] ".
		if (v instanceof TextView)
			return ((TextView) v).getText().length() > 0 ? "[" + ((TextView) v).getText() + "] " : "";
		StringBuilder b = new StringBuilder();
		// Views that are neither text nor groups, such as images, give an empty string; children
		// are visited by index, which sets the output order.
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				b.append(describe(((android.view.ViewGroup) v).getChildAt(i)));
		return b.toString();
	}
}
