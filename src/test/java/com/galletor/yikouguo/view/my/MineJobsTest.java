/*
 * Robolectric tests that drive the Mine tab of MainActivity against the test server from
 * ServerTest: a user signs in, radio4 shows MyFragment, an entry is clicked, and the started
 * intent is checked, then often built and driven with Robolectric.buildActivity(...).setup(). The
 * fields screen, main and tab are set by mine() and mineTab(), so mine() must run before opens()
 * or any read of tab. opens() reads main's queue of started activities. Server-backed results are
 * waited for with await, and dialogs are reached through ShadowDialog.getLatestDialog.
 */
package com.galletor.yikouguo.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.dao.Business;
import com.galletor.yikouguo.service.AppUpdateService;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.view.LoginActivity;
import com.galletor.yikouguo.view.MainActivity;
import com.galletor.yikouguo.view.ModifyPwdActivity;
import com.galletor.yikouguo.view.WebViewActivity;
import com.galletor.yikouguo.view.home.merchant.MerchantDetailActivity;
import com.galletor.yikouguo.view.my.account.MyAccountActivity;
import com.galletor.yikouguo.view.my.address.PersonalAddressActivity;
import com.galletor.yikouguo.view.my.jifen.JIFenActivity;
import com.galletor.yikouguo.view.my.msg.MessageActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/** The Mine tab and the screens it opens: sharing, personal details, settings, favourites. */
public class MineJobsTest extends ServerTest {

	/**
	 * Kept so a test can call recreate() on the same controller.
	 */
	private ActivityController<MainActivity> screen;
	private MainActivity main;
	/**
	 * Reassigned by each mineTab() call, so after a recreate it holds the new fragment's view.
	 */
	private View tab;

	/** MainActivity with the Mine tab chosen; returns the tab's view. */
	private View mine() {
		// setup() takes the activity through create, start and resume before the tab is clicked.
		screen = Robolectric.buildActivity(MainActivity.class).setup();
		main = screen.get();
		main.findViewById(R.id.radio4).performClick();
		// Runs the posted fragment work, so MyFragment and its view exist before the fragments are
		// scanned.
		shadowOf(Looper.getMainLooper()).idle();
		return mineTab();
	}

	/** The view of main's Mine tab. */
	private View mineTab() {
		// The first MyFragment found wins; with none, the AssertionError below fails the test.
		for (Fragment f : main.getFragmentManager().getFragments())
			if (f instanceof MyFragment)
				return tab = f.getView();
		throw new AssertionError("no Mine tab");
	}

	/** Clicks view id and returns the screen it starts, checked to be of class c. */
	private Intent opens(View root, int id, Class<?> c) {
		root.findViewById(id).performClick();
		// Taking the next intent removes it from the queue, so consecutive opens() calls each
		// check their own click; if the click started nothing, next is null and the following line
		// fails.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(c.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Clicks the second button (the one that acts) of the latest DialogUtil.commonDialog2. */
	private static void confirm() {
		// Only the newest dialog is searched, so this must follow the click that showed the
		// prompt, with no other dialog opened in between.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signedOutEntriesOpenLogin() {
		mine();
		// While signed out, the login prompt shows, the person block is hidden and the points read
		// "0分".
		assertEquals(View.VISIBLE, tab.findViewById(R.id.info_prompt).getVisibility());
		assertEquals(View.INVISIBLE, tab.findViewById(R.id.tl_personinfo).getVisibility());
		assertEquals("0分", text(tab, R.id.tv_jifen));
		// Each of these entries leads to login rather than to its own screen.
		opens(tab, R.id.tv_favorite, LoginActivity.class);
		opens(tab, R.id.tv_money, LoginActivity.class);
		opens(tab, R.id.info_prompt, LoginActivity.class);
	}

	@Test
	public void mineTabShowsTheUserAfterLoginAndOpensItsScreens() throws Exception {
		mine();
		// Signing in after the tab is shown checks that the tab refreshes; the idle below lets
		// that refresh run.
		signIn("13800000000", "123456");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, tab.findViewById(R.id.info_prompt).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tl_personinfo).getVisibility());
		assertEquals("小明", text(tab, R.id.tv_nickname));
		assertEquals("13800000000", text(tab, R.id.tv_tel));
		assertEquals("城东区", text(tab, R.id.tv_area));
		assertEquals("YK0001", text(tab, R.id.tv_invitecode));
		assertEquals("500分", text(tab, R.id.tv_jifen));
		assertEquals("100.0元", text(tab, R.id.tv_money));

		// Each call consumes one started intent, so the order of clicks matches the order of
		// checks.
		opens(tab, R.id.tv_money, MyAccountActivity.class);
		opens(tab, R.id.tv_jifen, JIFenActivity.class);
		opens(tab, R.id.tv_personinfo, PersonInfoActivity.class);
		opens(tab, R.id.tl_personinfo, PersonInfoActivity.class);
		opens(tab, R.id.tv_address, PersonalAddressActivity.class);
		opens(tab, R.id.tv_favorite, FavoriteActivity.class);
		opens(tab, R.id.tv_reset_pwd, ModifyPwdActivity.class);
		opens(tab, R.id.tv_my_message, MessageActivity.class);
		opens(tab, R.id.bar_left_button, SetActivity.class);
	}

	/** Recreated, as on rotation, the kept Mine tab opens its screens from the new main screen. */
	@Test
	public void recreatedMainScreenOpensTheMineEntries() throws Exception {
		// Signing in first means the tab is built with the user already known.
		signIn("13800000000", "123456");
		mine();
		// main must be replaced, or opens() would read the intent queue of the destroyed activity.
		main = screen.recreate().get();
		// the home and Mine tabs come back once each
		assertEquals(2, main.getFragmentManager().getFragments().size());
		opens(mineTab(), R.id.tv_personinfo, PersonInfoActivity.class);
		// The new screen is entered with the slide-in animation set by the opening code.
		assertEquals(R.anim.transalte_right_in, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
	}

	/** A profile without a phone number: reset password opens its screen, and the details save. */
	@Test
	public void profileWithoutAPhoneNumber() throws Exception {
		signIn("13800000000", "123456");
		// u is the server's live record, so changes to it show in replies and later checks read
		// what was saved.
		JsonObject u = server.store().user("13800000000");
		u.remove("phoneNum");
		mine();
		// Forces a fresh read of the user, and the await waits until CommParam holds the profile
		// without a phone.
		HttpMethodUtil.method_getUserInfo(main);
		await(() -> CommParam.getInstance().getUserInfo().getPhoneNum() == null);
		opens(tab, R.id.tv_reset_pwd, ModifyPwdActivity.class);
		Intent i = opens(tab, R.id.tv_personinfo, PersonInfoActivity.class);
		PersonInfoActivity a = Robolectric.buildActivity(PersonInfoActivity.class, i).setup().get();
		((EditText) a.findViewById(R.id.edit_truename)).setText("大明");
		a.findViewById(R.id.btn_save).performClick();
		await(a::isFinishing);
		assertEquals("大明", u.get("name").getAsString());
		// Saving the details does not put a phone number back on the record.
		assertFalse(u.has("phoneNum"));
	}

	@Test
	public void shareTellsTheAnswer() {
		mine();
		for (int icon : new int[] { R.id.image_share_qq_icon, R.id.image_share_wechat_friend_icon,
				R.id.image_share_wechat_timeline_icon }) {
			// Cleared each pass, so the toast checked is the one this icon produced.
			ShadowToast.reset();
			// The chooser is opened again each pass, because picking an icon dismisses it.
			tab.findViewById(R.id.bar_right_button2).performClick();
			Dialog chooser = ShadowDialog.getLatestDialog();
			assertTrue(chooser.isShowing());
			chooser.findViewById(icon).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(chooser.isShowing());
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		}
	}

	/** PersonInfoActivity opened from the signed-in Mine tab. */
	private PersonInfoActivity personInfo() throws Exception {
		signIn("13800000000", "123456");
		mine();
		Intent i = opens(tab, R.id.tv_personinfo, PersonInfoActivity.class);
		return Robolectric.buildActivity(PersonInfoActivity.class, i).setup().get();
	}

	/** Sets the birthday picker to the year, month and that picker's last day, and confirms. */
	private static void pickBirthday(Activity a, int year, int month) {
		a.findViewById(R.id.edit_age).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		NumberPicker years = d.findViewById(R.id.year);
		// the wheel ends at this year; a later year is put on it so that a future date can be chosen
		years.setMaxValue(Math.max(years.getMaxValue(), year));
		years.setValue(year);
		((NumberPicker) d.findViewById(R.id.month)).setValue(month);
		NumberPicker day = d.findViewById(R.id.day);
		// Taking the picker's last day gives the 31st for month 1, as the saved "/01/31" shows.
		day.setValue(day.getMaxValue());
		d.findViewById(R.id.txt_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void futureBirthdayIsRefused() throws Exception {
		PersonInfoActivity a = personInfo();
		// January 31 of next year is in the future: a toast refuses it and the field keeps the
		// stored "1990/01/01".
		pickBirthday(a, Calendar.getInstance().get(Calendar.YEAR) + 1, 1);
		assertEquals("生日不能晚于今天", ShadowToast.getTextOfLatestToast());
		assertEquals("1990/01/01", text(a.findViewById(android.R.id.content), R.id.edit_age));
	}

	@Test
	public void personalDetailsAreSavedWithTheAvatar() throws Exception {
		PersonInfoActivity a = personInfo();
		View v = a.findViewById(android.R.id.content);
		assertEquals("小明", text(v, R.id.edit_truename));
		((EditText) v.findViewById(R.id.edit_truename)).setText("大明");
		v.findViewById(R.id.rb_women).performClick();
		// Last year keeps the chosen date in the past, so it is accepted.
		String year = "" + (Calendar.getInstance().get(Calendar.YEAR) - 1);
		pickBirthday(a, Integer.parseInt(year), 1);
		assertEquals(year + "/01/31", text(v, R.id.edit_age));

		// area: the sites come from the server, the picker chooses the second
		v.findViewById(R.id.edit_area).performClick();
		// The area picker appears only once the sites have come back from the server.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wheelView1) != null);
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.wheelView1)).setValue(1);
		picker.findViewById(R.id.textView_sure).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("城西区", text(v, R.id.edit_area));

		// avatar from the gallery, then cropped
		v.findViewById(R.id.ll_heardpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.getpic_fromsdcard).performClick();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real 40×40 JPEG is written to the cache and handed back as the gallery result; the
		// screen answers by starting a crop.
		File photo = new File(a.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries the bitmap in the "data" extra, which the screen takes as the
		// new avatar.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));

		v.findViewById(R.id.btn_save).performClick();
		await(() -> a.isFinishing());
		JsonObject u = server.store().user("13800000000");
		assertEquals("大明", u.get("name").getAsString());
		// Choosing rb_women saves sex 1.
		assertEquals(1, u.get("sex").getAsInt());
		assertEquals(year + "/01/31", u.get("birthday").getAsString());
		// Picker index 1, shown as "城西区", is the site with id s2.
		assertEquals("s2", u.getAsJsonArray("site").get(0).getAsJsonObject().get("id").getAsString());
		assertTrue(u.get("headPath").getAsString().endsWith(".png"));
		// the Mine tab shows the change once the user is read again
		await(() -> "大明".equals(text(tab, R.id.tv_nickname)));
		assertEquals("城西区", text(tab, R.id.tv_area));
	}

	@Test
	public void settingsOpenPagesUpdateCallAndLogOut() throws Exception {
		signIn("13800000000", "123456");
		mine();
		Intent i = opens(tab, R.id.bar_left_button, SetActivity.class);
		SetActivity set = Robolectric.buildActivity(SetActivity.class, i).setup().get();
		View v = set.findViewById(android.R.id.content);
		// Both labels come from the server, so the test waits until each has loaded.
		await(() -> "帮助中心".equals(text(v, R.id.tv_help)) && "发现新版本".equals(text(v, R.id.tv_isnew)));

		// help: its page from the server's contents
		v.findViewById(R.id.tv_help).performClick();
		Intent page = shadowOf(set).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("帮助中心", text(web.findViewById(android.R.id.content), R.id.bar_title));
		WebView webView = web.findViewById(R.id.webview);
		await(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("选择区域和分类"));

		// version: the newer one is downloaded
		v.findViewById(R.id.tv_versoncontrol).performClick();
		confirm();
		// Tapping version and confirming starts the update service with the apk url.
		Intent service = shadowOf(set).getNextStartedService();
		assertEquals(AppUpdateService.class.getName(), service.getComponent().getClassName());
		assertEquals("https://app-host.example/apk/yikouguo.apk", service.getStringExtra("url"));
		// The service is created and started by hand, since the recorded start does not run it.
		Robolectric.buildService(AppUpdateService.class, service).create().startCommand(0, 1);
		DownloadManager dm = (DownloadManager) set.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request apk = shadowOf(dm).getRequest(0);
		assertEquals(Uri.parse(service.getStringExtra("url")), shadowOf(apk).getUri());
		// once downloaded, the install is offered
		shadowOf(apk).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The download-complete broadcast for id 0 makes the app offer the install.
		set.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		// The install intent is started from the application context, so it is read from the
		// application's queue, not from set's.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// customer service: a call is offered
		v.findViewById(R.id.tv_contact_service).performClick();
		confirm();
		Intent call = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());

		// logout
		v.findViewById(R.id.btn_exit).performClick();
		// Confirming logout finishes settings, clears the uid and puts the Mine tab back in its
		// signed-out state.
		confirm();
		assertTrue(set.isFinishing());
		assertNull(CommParam.getInstance().getUid());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.info_prompt).getVisibility());
		assertEquals("0分", text(tab, R.id.tv_jifen));
	}

	@Test
	public void favouritesListTheUsersMerchants() throws Exception {
		signIn("13800000000", "123456");
		Intent i = opens(mine(), R.id.tv_favorite, FavoriteActivity.class);
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class, i).setup().get();
		ListView list = fav.findViewById(R.id.listview);
		// The list fills from the server; populateItems then lays out its children so
		// getChildAt(0) exists.
		await(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("老王快餐", text(row, R.id.tv_marchantname));
		row.performClick();
		Intent detail = shadowOf(fav).getNextStartedActivity();
		assertEquals(MerchantDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Clicking a row stores its Business in CommParam before opening the detail screen.
		assertEquals("b1", ((Business) CommParam.getInstance().getTempObjec()).id);
	}

	@Test
	public void cameraPhotoIsCroppedFromWhereTheCameraWroteIt() throws Exception {
		// With storage mounted, the camera option goes on to start the capture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonInfoActivity a = personInfo();
		a.findViewById(R.id.img_heardpic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.getpic_fromcamer).performClick();
		Intent shot = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
		// The camera answers with no data, as it writes to the EXTRA_OUTPUT uri, so the crop must
		// start from that uri, checked below.
		shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
	}
}
