/*
 * Password reset screen. The user enters a phone number, requests a verification code, then
 * submits the code with a new password typed twice. Clicking the code link validates the phone and
 * hands it to HttpMethodUtil. A "time_limit" event then disables the link behind a countdown that
 * sets its tag back to 1 when done. Submitting runs both validation steps in order and posts the
 * reset to the server. On success the stored login password is cleared and the screen closes with
 * a slide-out animation.
 */
package com.galletor.yikouguo.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.ForbidCNTextWatcher;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.MyCount;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.tools.Validator;
import com.loopj.android.http.RequestParams;

import org.simple.eventbus.Subscriber;

public class ForgetPwdActivity extends BaseActivity {

	private static final String TAG = "ForgetPWDActivity";

	private TextView text_title, tv_getverifycode;

	private EditText edit_phonenum, edit_verifycode, edit_pwd, edit_pwd_repeat;

	private MyCount myCount;

	private String tel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void initHeaderBar() {
		text_title = (TextView) findViewById(R.id.bar_title);
		text_title.setText(getString(R.string.forget_pwd));

		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.INVISIBLE);

	}

	@Override
	public void initWidget() {
		// setContentLayout must run before the findViewById calls below, since the form views
		// exist only once they are added to the base frame.
		setContentLayout(R.layout.activity_forgetpwd);

		edit_phonenum = (EditText) findViewById(R.id.edit_phoneNum);
		edit_verifycode = (EditText) findViewById(R.id.edit_verifycode);
		tv_getverifycode = (TextView) findViewById(R.id.text_getverifycode);
		tv_getverifycode.setOnClickListener(this);

		edit_pwd = (EditText) findViewById(R.id.edit_new_pwd);
		edit_pwd.addTextChangedListener(new ForbidCNTextWatcher(this, edit_pwd));
		edit_pwd_repeat = (EditText) findViewById(R.id.edit_new_pwd_repeat);
		edit_pwd_repeat.addTextChangedListener(new ForbidCNTextWatcher(this,
				edit_pwd_repeat));

		findViewById(R.id.btn_sure).setOnClickListener(this);

	}

	private boolean checkALL_step2() {
		// Each empty check short-circuits the rest, so only the first empty field among new
		// password, code and confirmation is reported.
		if (Validator.checkIsNull(this, edit_pwd, getString(R.string.new_pwd))
				|| Validator.checkIsNull(this, edit_verifycode,
						getString(R.string.verifycode))
				|| Validator.checkIsNull(this, edit_pwd_repeat,
						getString(R.string.sure_pwd))) {
			return false;
		}
		String new_pwd = edit_pwd.getText().toString().trim();
		String new_pwd_repeat = edit_pwd_repeat.getText().toString().trim();
		// Both entries are trimmed before comparing, so "abc123 " and "abc123" count as equal.
		if (!new_pwd.equals(new_pwd_repeat)) {
			showToast(getString(R.string.new_pwd_different));
			return false;
		}

		// The pattern allows 6 to 16 non-whitespace characters: "abc123" passes, while "abc12"
		// (five characters) and "abc 123" (contains a space) fail.
		if (!Validator.checkIsCorrect(this, edit_pwd, "^[^\\s]{6,16}$",
				getString(R.string.new_pwd))) {
			return false;
		}

		return true;
	}

	private boolean checkALL_step1() {
		if (Validator.checkIsNull(this, edit_phonenum,
				getString(R.string.phonenum))) {
			return false;
		}

		// The pattern lists 11-digit numbers beginning 13, 14, 15, 17 or 18, for example 13
		// followed by nine more digits.
		if (!Validator
				.checkIsCorrect(
						this,
						edit_phonenum,
						"^13\\d{9}|15\\d{9}|18\\d{9}|17\\d{9}|14[0-9]{9}$",
						getString(R.string.phonenum))) {
			return false;
		}

		return true;
	}

	private void method_resetPWD() {

		SystemUtil.hiddenKeyBord(this, edit_pwd);

		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);

		String pwd = edit_pwd.getText().toString().trim();

		RequestParams params = new RequestParams();
		params.put("phoneNum", edit_phonenum.getText().toString().trim());
		params.put("phoneCode", edit_verifycode.getText().toString().trim());
		params.put("password", pwd);

		new MHandler(this, "Android/User/findPassword.do", params, false, null, null, true,
				false, new MHandler.DataCallBack() {

					@Override
					public void returnMessage(Message message) {

						// The loading dialog is closed before the result is inspected, so it goes
						// away on failure too.
						dialog.dismiss();

						switch (message.what) {
						// A what value of 0 is handled as success; any other value only closes the
						// dialog.
						case 0:
							showToast(message.getData().getString("msg"));

							// Clearing "current_pwd" stops LoginActivity's initCache from
							// prefilling the old password.
							SharedUtil.clearInfo(getSharedPreferences(
									"user_share", MODE_PRIVATE), "current_pwd");

							finish();

							break;

						default:

							break;
						}

					}
				}, true);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_left_button:
			// RESULT_CANCELED tells the caller that no reset was made.
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.text_getverifycode:
			if (!checkALL_step1()) {
				return;
			}
			tel = edit_phonenum.getText().toString().trim();
			// The link's tag is passed along; the countdown's onFinish sets it to 1 again.
			HttpMethodUtil.method_getverifyCode(this, tel, v.getTag());
			break;
		case R.id.btn_sure:
			// Phone checks run first, and && skips the password checks when the phone is invalid.
			if (checkALL_step1() && checkALL_step2()) {
				method_resetPWD();
			}
			break;

		default:
			break;
		}
	}

	@Subscriber(tag = "time_limit")
	private void timeCountDown(String s) {

		// Runs when a "time_limit" event is posted; the link becomes unclickable and grey while
		// the countdown runs.
		tv_getverifycode.setClickable(false);
		tv_getverifycode.setTextColor(Color.GRAY);
		tv_getverifycode.setBackgroundResource(android.R.color.transparent);
		// Started with 60000 and 1000 milliseconds; onFinish restores the theme text color and
		// resets the tag.
		myCount = new MyCount(this, 60000L, 1000L, tv_getverifycode) {
			@Override
			public void onFinish() {
				super.onFinish();
				tv_getverifycode.setTextColor(getResources().getColor(
						R.color.themecolor_text));
				tv_getverifycode.setTag(1);
			}
		};
		myCount.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the countdown from updating the link after the screen is gone.
		if (myCount != null) {
			myCount.cancel();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish path, including back press and a successful reset, plays this
		// slide-out-right transition.
		AnimationUtil.finishAnimation(ForgetPwdActivity.this,
				R.anim.transalte_left_in, R.anim.transalte_out_right);
	}

}
