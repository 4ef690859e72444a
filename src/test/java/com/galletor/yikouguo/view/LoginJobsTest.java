/*
 * Walks the account screens end to end under Robolectric against the in-process back end. The
 * flows are phone login started from the order tab, QQ and WeChat login, registration with its
 * pickers and agreement page, registration refusals, forgotten password, and change password.
 * Tests use real clicks and typed text and pump the main Looper with await or idle. They check
 * screen state, the encrypted user_share preferences and the server's store. Phone codes are read
 * from the server's store once the code button's countdown has begun.
 */
package com.galletor.yikouguo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.ServerTest;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.tools.SharedUtil;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs through their screens: phone login from the order tab, QQ/WeChat login,
 * register, forgotten password and change password, against the back end's replacement.
 */
public class LoginJobsTest extends ServerTest {

	/**
	 * The same preferences file the screens write, read back through SharedUtil's AES helper.
	 */
	private final SharedPreferences users = RuntimeEnvironment.getApplication().getSharedPreferences("user_share", Context.MODE_PRIVATE);

	private <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup runs create, start and resume, so layouts and listeners are in place before any
		// click.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/**
	 * setText fires the field's TextWatchers, which drive the login button and clear icons.
	 */
	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private String stored(String key) {
		return SharedUtil.getAESInfo(users, key);
	}

	/** Asks for a phone code with the screen's button, waits for the countdown and types the code. */
	private void phoneCode(Activity a, String phone, int button) {
		TextView btn = a.findViewById(button);
		btn.performClick();
		// The button stops being clickable once the countdown starts; the wait ensures the request
		// has gone out before the code is read from the store.
		await(() -> !btn.isClickable());
		type(a, R.id.edit_verifycode, server.store().phoneCode(phone));
	}

	private static void idle() {
		// Runs only what is due now on the main Looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void awaitToast(String text) {
		// Looks only at the latest toast, so a string shown earlier and still latest would satisfy
		// it at once.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void phoneLoginFromTheOrderTab() {
		MainActivity main = open(MainActivity.class, null);
		// Signed out, the order tab starts login for result with request code 16, and the tab
		// stays unchecked until the result comes back.
		click(main, R.id.radio3);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(16, started.requestCode);
		idle();
		assertFalse(((RadioButton) main.findViewById(R.id.radio3)).isChecked());
		LoginActivity login = open(LoginActivity.class, started.intent);
		View button = login.findViewById(R.id.button_login), clearName = login.findViewById(R.id.img_deletename),
				clearPwd = login.findViewById(R.id.img_deletpwd);

		// The login button enables only when both fields have text, and each clear icon shows only
		// while its field is non-empty.
		assertFalse(button.isEnabled());
		type(login, R.id.edit_username, "13800000000");
		assertEquals(View.VISIBLE, clearName.getVisibility());
		assertEquals(View.GONE, clearPwd.getVisibility());
		assertFalse(button.isEnabled());
		type(login, R.id.edit_pwd, "111111");
		assertTrue(button.isEnabled());
		// Clearing the password empties it, hides its icon and disables the button again.
		clearPwd.performClick();
		assertFalse(button.isEnabled());
		assertEquals(View.GONE, clearPwd.getVisibility());

		type(login, R.id.edit_pwd, "111111");
		button.performClick();
		// A wrong password gets the server's refusal toast, empties the password field and leaves
		// nobody signed in.
		awaitToast("密码错误");
		assertEquals("", ((TextView) login.findViewById(R.id.edit_pwd)).getText().toString());
		assertFalse(button.isEnabled());
		assertNull(CommParam.getInstance().getUserInfo());

		type(login, R.id.edit_pwd, "123456");
		button.performClick();
		// On success, login finishes with RESULT_OK after storing the openId, the phone, the
		// password and the user's JSON.
		await(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("u1", stored("openId"));
		assertEquals("13800000000", stored("current_username"));
		assertEquals("123456", stored("current_pwd"));
		assertTrue(stored("user_detail").contains("\"id\":\"u1\""));
		BusinessDaoImpl favourites = new BusinessDaoImpl(main);
		// Favourites are fetched into the local table after sign-in; the seeded user has one, b1.
		await(() -> favourites.find().size() == 1);
		assertEquals("b1", favourites.find().get(0).id);

		// Passing the result back to MainActivity checks the order tab and shows its all-orders
		// filter.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		idle();
		assertTrue(((RadioButton) main.findViewById(R.id.radio3)).isChecked());
		assertTrue(main.findViewById(R.id.radio_order_all).isShown());
	}

	/** QQ opens the main screen; WeChat, from a screen that waits for the result, answers it. */
	@Test
	public void qqAndWechatLogin() {
		// The phone numbers under which the server's store files the QQ user and the WeChat user.
		String[] accounts = { "#qq_standin_user", "#wechat_standin_user" };
		int[] icons = { R.id.img_login_qq, R.id.img_login_wechat };
		for (int i = 0; i < 2; i++) {
			// Each round starts from a fresh session object, signed out.
			CommParam.instance = null;
			// With istomain true (the QQ round), login opens MainActivity; with false (the WeChat
			// round), it finishes with a result instead.
			LoginActivity login = open(LoginActivity.class, new Intent().putExtra("istomain", i == 0));
			click(login, icons[i]);
			await(() -> CommParam.getInstance().getUserInfo() != null);
			String openId = CommParam.getInstance().getUid();
			assertEquals(openId, stored("openId"));
			assertEquals(openId, CommParam.getInstance().getUserInfo().getId());
			assertEquals(accounts[i], CommParam.getInstance().getUserInfo().getPhoneNum());
			// The openId the app keeps is the server-side user id.
			assertEquals(openId, server.store().user(accounts[i]).get("id").getAsString());
			if (i == 0) {
				assertEquals(MainActivity.class.getName(),
						shadowOf(login).getNextStartedActivity().getComponent().getClassName());
			} else {
				await(login::isFinishing);
				assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			}
		}
	}

	/** From login's register button: the phone code, pickers, agreement page and a good form. */
	@Test
	public void register() {
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_register);
		// next checks that the started intent targets RegisterActivity, then builds the screen
		// from that intent.
		RegisterActivity reg = next(login, RegisterActivity.class);

		// Submitting the empty form first shows that the phone check comes before any other check.
		click(reg, R.id.btn_register);
		awaitToast("手机号不能为空");
		// Ten digits: the code button rejects it without sending a request.
		type(reg, R.id.edit_phoneNum, "1390000000");
		click(reg, R.id.btn_getverifycode);
		awaitToast("请输入正确的手机号");
		type(reg, R.id.edit_phoneNum, "13900000000");
		phoneCode(reg, "13900000000", R.id.btn_getverifycode);
		TextView codeButton = reg.findViewById(R.id.btn_getverifycode);
		// Thirty seconds of Looper time later the label still counts down. After 31 more the
		// button is clickable again with tag 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(codeButton.getText().toString().contains("29"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(codeButton.isClickable());
		assertEquals(1, codeButton.getTag());
		type(reg, R.id.edit_pwd, "abc123");
		type(reg, R.id.edit_pwd_repeat, "abc123");
		type(reg, R.id.edit_nickname, "小红");
		// Row 1 of the sex picker shows "女" and is stored as sex 1 on the server.
		pick(reg, R.id.edit_sex, 1);
		assertEquals("女", ((TextView) reg.findViewById(R.id.edit_sex)).getText().toString());
		// Area row 1 is the second site in the server's store.
		pick(reg, R.id.edit_area, 1);
		assertEquals(server.store().sites.get(1).get("name").getAsString(),
				((TextView) reg.findViewById(R.id.edit_area)).getText().toString());
		// An existing user's invitation code, so the form carries a valid one.
		type(reg, R.id.edit_invitecode, server.store().user("13800000000").get("invitationCode").getAsString());

		click(reg, R.id.tv_rules);
		// The rules link opens WebViewActivity titled register_xieyi and loads the configured
		// page.
		WebViewActivity rules = next(reg, WebViewActivity.class);
		assertEquals(reg.getString(R.string.register_xieyi), ((TextView) rules.findViewById(R.id.bar_title)).getText());
		assertEquals("http://app-site.example/", shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl());

		((CheckBox) reg.findViewById(R.id.checkbox_agrrensug)).setChecked(true);
		click(reg, R.id.btn_register);
		// Success finishes with RESULT_OK and signs the new user in: uid, stored openId and stored
		// password all match the server's new record.
		await(reg::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		JsonObject u = server.store().user("13900000000");
		assertEquals("小红", u.get("name").getAsString());
		assertEquals(1, u.get("sex").getAsInt());
		assertEquals("abc123", u.get("_password").getAsString());
		assertEquals(u.get("id").getAsString(), CommParam.getInstance().getUid());
		assertEquals(u.get("id").getAsString(), stored("openId"));
		assertEquals("abc123", stored("current_pwd"));
		assertEquals("13900000000", CommParam.getInstance().getUserInfo().getPhoneNum());
	}

	/** Opens the picker behind view id, turns its wheel to row and confirms. */
	private void pick(Activity a, int id, int row) {
		// The dialog that was latest before the click, so the wait detects a new picker rather
		// than a leftover one.
		Dialog before = ShadowDialog.getLatestDialog();
		click(a, id);
		await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		Dialog picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.wheelView1)).setValue(row);
		// Confirming fills the field from the chosen row; idle runs whatever the confirm posted.
		picker.findViewById(R.id.textView_sure).performClick();
		idle();
	}

	/** What the register form checks itself (two passwords, the agreement) and the server's refusal of a wrong code. */
	@Test
	public void registerRefusals() {
		RegisterActivity reg = open(RegisterActivity.class, null);
		type(reg, R.id.edit_phoneNum, "13900000000");
		phoneCode(reg, "13900000000", R.id.btn_getverifycode);
		type(reg, R.id.edit_pwd, "abc123");
		type(reg, R.id.edit_pwd_repeat, "abc124");
		type(reg, R.id.edit_nickname, "小红");
		pick(reg, R.id.edit_sex, 0);
		pick(reg, R.id.edit_area, 0);
		click(reg, R.id.btn_register);
		// Mismatched passwords are refused by the form itself, synchronously, so no await is
		// needed.
		assertEquals(reg.getString(R.string.pwddifferent), ShadowToast.getTextOfLatestToast());

		type(reg, R.id.edit_pwd_repeat, "abc123");
		click(reg, R.id.btn_register);
		// With the passwords matching, the unchecked agreement is refused next.
		assertEquals(reg.getString(R.string.xieyi_prompt), ShadowToast.getTextOfLatestToast());

		((CheckBox) reg.findViewById(R.id.checkbox_agrrensug)).setChecked(true);
		String code = server.store().phoneCode("13900000000");
		// Any code other than the real one: 111111 if the real code is 000000, otherwise 000000.
		type(reg, R.id.edit_verifycode, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.btn_register);
		awaitToast("验证码错误");
		assertFalse(reg.isFinishing());
		// The server refused, so the screen stays open and no user was created.
		assertNull(server.store().user("13900000000"));
	}

	@Test
	public void forgottenPassword() {
		// Seeds remembered credentials so the login screen opens with them filled in.
		SharedUtil.commitAESInfo(users, "current_username", "13800000000");
		SharedUtil.commitAESInfo(users, "current_pwd", "123456");
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.tv_forget);
		ForgetPwdActivity forget = next(login, ForgetPwdActivity.class);
		type(forget, R.id.edit_phoneNum, "13800000000");
		phoneCode(forget, "13800000000", R.id.text_getverifycode);
		type(forget, R.id.edit_new_pwd, "newpw1");
		type(forget, R.id.edit_new_pwd_repeat, "newpw1");
		click(forget, R.id.btn_sure);
		await(forget::isFinishing);
		assertEquals("newpw1", server.store().user("13800000000").get("_password").getAsString());
		// After the reset the stored password is blanked. Login stays open with the phone still
		// filled, so only the new password is typed.
		assertEquals("", stored("current_pwd"));

		assertFalse(login.isFinishing());
		type(login, R.id.edit_pwd, "newpw1");
		click(login, R.id.button_login);
		await(() -> CommParam.getInstance().getUserInfo() != null);
		assertEquals("u1", CommParam.getInstance().getUid());
		assertEquals("newpw1", stored("current_pwd"));
	}

	/** From the mine tab's entry, for a signed-in user. */
	@Test
	public void changePassword() throws Exception {
		// Signs in through the service directly, since changing the password needs a signed-in
		// user.
		signIn("13800000000", "123456");
		MainActivity main = open(MainActivity.class, null);
		click(main, R.id.radio4);
		// Lets the mine tab's content come up before its entry is clicked.
		idle();
		click(main, R.id.tv_reset_pwd);
		ModifyPwdActivity modify = next(main, ModifyPwdActivity.class);
		TextView phone = modify.findViewById(R.id.edit_phoneNum);
		assertEquals("13800000000", phone.getText().toString());
		// The phone field is filled from the signed-in user and locked.
		assertFalse(phone.isEnabled());
		phoneCode(modify, "13800000000", R.id.btn_getverifycode);
		type(modify, R.id.edit_new_pwd, "abcdef");
		type(modify, R.id.edit_new_pwd_repeat, "abcdef");
		click(modify, R.id.btn_resetpwd);
		await(modify::isFinishing);
		assertEquals("abcdef", server.store().user("13800000000").get("_password").getAsString());
		// Both the server and the locally stored password change.
		assertEquals("abcdef", stored("current_pwd"));
	}
}
