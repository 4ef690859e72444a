/*
 * Login screen with two routes. The first checks the phone number and password locally, then posts
 * them to the server. The second signs in with QQ or WeChat through ShareSDK's LoginApi; its
 * result comes back as an "authersuc" event and is sent to a separate endpoint. Either success
 * stores the user id in CommParam and in AES preferences and starts the message service. It then
 * either opens the main screen or finishes with RESULT_OK, as chosen by the "istomain" extra.
 * Cached credentials prefill the form, and a text watcher on both fields keeps the clear icons and
 * the login button's enabled state in step with the input.
 */
package com.galletor.yikouguo.view;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.login.LoginApi;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.BitmapUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.HttpMethodUtil;
import com.galletor.yikouguo.tools.SharedUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.tools.Validator;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

public class LoginActivity extends BaseActivity {

	private EditText edit_pwd, edit_username;

	private ImageView img_deletename, img_deletepwd;

	private Button btn_login;

	private SharedPreferences user_share, base_share;

	private String username, pwd;

	private static final String TAG = "LoginActivity";

	private Dialog dialog;

	/**
	 * True unless the starting intent passes "istomain" as false; decides whether a successful
	 * login opens the main screen or only returns to the caller.
	 */
	private boolean istoMain = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Initialised before super.onCreate, which already runs initHeaderBar and initWidget.
		ShareSDK.initSDK(this);

		super.onCreate(savedInstanceState);

		// The check only warns, and the form is built either way. In the dialog callback, choice 2
		// calls SystemUtil.open_wifi; other choices do nothing.
		if (!SystemUtil.isNetworkConnected(this)) {
			new DialogUtil(this).commonDialog2(2, null, getString(R.string.sure), getString(R.string.open_wifi), null, getString(R.string.no_wifi_prompt), new DialogUtil.DialogCallBack() {

				@Override
				public void resulthandlerI(int i) {
					if (i == 2) {
						SystemUtil.open_wifi(LoginActivity.this);
					}
				}
			});
		}

	}

	@Override
	public void initHeaderBar() {
		TextView title_text = (TextView) findViewById(R.id.bar_title);
		title_text.setText(R.string.login);
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);

		// Read here because initHeaderBar runs during super.onCreate, before any login can finish.
		if (getIntent().hasExtra("istomain")) {
			istoMain = getIntent().getBooleanExtra("istomain", true);
		}

	}

	@Override
	public void initWidget() {
		setContentLayout(R.layout.activity_login);
		edit_username = (EditText) findViewById(R.id.edit_username);
		edit_pwd = (EditText) findViewById(R.id.edit_pwd);
		img_deletename = (ImageView) findViewById(R.id.img_deletename);
		img_deletepwd = (ImageView) findViewById(R.id.img_deletpwd);
		// Each field carries its clear icon as a tag, which MyTextWather reads to show or hide it.
		edit_username.setTag(img_deletename);
		edit_pwd.setTag(img_deletepwd);
		edit_pwd.addTextChangedListener(new MyTextWather(edit_pwd));
		edit_username.addTextChangedListener(new MyTextWather(edit_username));
		img_deletename.setOnClickListener(this);
		img_deletepwd.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.button_login);
		btn_login.setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.tv_forget).setOnClickListener(this);
		findViewById(R.id.img_login_qq).setOnClickListener(this);
		findViewById(R.id.img_login_qq).setOnTouchListener(BitmapUtil.TouchDark);
		findViewById(R.id.img_login_wechat).setOnClickListener(this);
		findViewById(R.id.img_login_wechat).setOnTouchListener(BitmapUtil.TouchDark);

		// Runs after the watchers are attached, so filling in the cached values fires
		// afterTextChanged and sets the icons and login button state from them.
		initCache();
	}

	private void initCache() {
		base_share = getSharedPreferences("base_share", MODE_PRIVATE);
		user_share = getSharedPreferences("user_share", MODE_PRIVATE);
		username = SharedUtil.getAESInfo(user_share, "current_username");
		pwd = SharedUtil.getAESInfo(user_share, "current_pwd");
		edit_username.setText(username);
		edit_pwd.setText(pwd);
	}

	private boolean check_Input() {
		if (Validator.checkIsNull(this, edit_username, getString(R.string.gonghao))) {
			return false;
		}

		if (Validator.checkIsNull(this, edit_pwd, getString(R.string.pwd))) {
			return false;
		}

		// Same 6 to 16 non-whitespace rule as the reset screen; the username only has to be
		// non-empty.
		if (!Validator.checkIsCorrect(this, edit_pwd, "^[^\\s]{6,16}$", getString(R.string.pwd))) {
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {

		// Stays null for actions that don't navigate; only the register and forget cases set it.
		Intent intent = null;

		switch (v.getId()) {
			case R.id.bar_left_button:
				finish();
				break;

			case R.id.img_deletename:
				edit_username.setText("");
				break;
			case R.id.img_deletpwd:
				edit_pwd.setText("");
				break;

			case R.id.btn_register:
				// The login screen is finished before RegisterActivity opens, whereas
				// ForgetPwdActivity opens on top of it.
				intent = new Intent(this, RegisterActivity.class);
				finish();
				break;

			case R.id.tv_forget:
				intent = new Intent(this, ForgetPwdActivity.class);
				break;

			case R.id.button_login:
				if (check_Input()) {
					method_login();
				}
				break;

			case R.id.img_login_wechat:

				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				login_plat(wechat.getName());

				break;

			case R.id.img_login_qq:
				Platform plat_qq = ShareSDK.getPlatform(QQ.NAME);
				login_plat(plat_qq.getName());
				break;
		}

		if (intent != null) {
			AnimationUtil.startAnimation(this, intent, R.anim.transalte_right_in, R.anim.keep);
		}

	}

	private void login_plat(String platformName) {
		LoginApi api = new LoginApi();
		// The result is not returned here; rec_thridLogin handles it when an "authersuc" event
		// arrives.
		api.setPlatform(platformName);
		api.login(this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 16 with a non-cancelled result is handled: it passes RESULT_OK on to
		// this screen's caller and closes this screen.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case 16:
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	}

	private void method_login() {

		dialog = DialogUtil.loadingDialog(this, null, false);

		RequestParams params = new RequestParams();
		// This local pwd shadows the field filled by initCache, so the typed value is what is
		// sent.
		String pwd = edit_pwd.getText().toString().trim();
		params.add("phoneNum", edit_username.getText().toString().trim());
		params.add("password", pwd);

		new MHandler(this, "Android/Login/normal.do", params, false, user_share, "user_detail", true, false, new MHandler.DataCallBack() {

			@Override
			public void returnMessage(Message message) {

				if (dialog != null) {
					dialog.dismiss();
				}

				switch (message.what) {

					case 0:
						Bundle bundle = message.getData();
						if (bundle != null) {

							String datainfo = bundle.getString("data");

							try {
								// The normal-login response data is a JSON object with optional
								// "openId" and "user" members.
								JSONObject jsonObject = new JSONObject(datainfo);

								if (jsonObject.has("openId")) {
									String openid = jsonObject.getString("openId");
									// Stored under "openId", the same key BaseActivity.getCode
									// reads after a restart.
									CommParam.getInstance().setUid(openid);
									// 保存到缓存
									SharedUtil.commitAESInfo(user_share, "openId", openid);
									HttpMethodUtil.method_CollectBusiness(LoginActivity.this, openid);
								}

								if (jsonObject.has("user")) {
									String userinfo = jsonObject.get("user").toString();
									if (userinfo != null && !userinfo.equals("")) {
										// The trimmed typed password is saved along with the user
										// JSON.
										HelperUtil.saveUserInfo(user_share, edit_pwd.getText().toString().trim(), userinfo);
									}
								}

								// 开启消息服务

								HelperUtil.startMsgService(LoginActivity.this);

								// Reached whenever the data parses, even if neither key was
								// present.
								setResult(RESULT_OK);

								if (istoMain) {
									HelperUtil.startMainActivity(LoginActivity.this);
								} else {
									finish();
								}

							} catch (JSONException e) {
								// Unparseable data leaves the user on this screen with the dialog
								// already closed and no result set.
								e.printStackTrace();
							}
						}

						break;

					default:
						// Clearing the password on failure also greys out and disables the login
						// button through the watcher.
						edit_pwd.setText("");
						break;
				}

			}
		}, true);

	}

	@Subscriber(tag = "authersuc")
	private void rec_thridLogin(String userId) {

		// The same fixed birthday and sex values are sent for every third-party login, and the id
		// is lower-cased before use.
		String birthday = "1991/01/01";
		String sex = "1";

		method_loginThridPart(userId.toLowerCase(), sex, birthday);
	}

	private void method_loginThridPart(String openid, String sex, String birthday) {

		final Dialog dialog = DialogUtil.loadingDialog(this, null, false);
		RequestParams params = new RequestParams();
		params.add("birthday", birthday);
		params.add("sex", sex);
		params.add("open_id", openid);

		new MHandler(this, "Android/User/loginForOtherAccount.do", params, false, user_share, "user_detail", true, false, new MHandler.DataCallBack() {

			@Override
			public void returnMessage(Message message) {
				if (dialog != null) {
					dialog.dismiss();
				}

				switch (message.what) {
					case 0:

						Bundle bundle = message.getData();

						if (bundle != null) {
							// Here the data string itself is the user id, not JSON as in the
							// normal login, so the user record is fetched by a separate call.
							String datainfo = bundle.getString("data");
							// 保存唯一标示码
							CommParam.getInstance().setUid(datainfo);
							// 保存到缓存
							SharedUtil.commitAESInfo(user_share, "openId", datainfo);
							// 收藏夹信息
							HttpMethodUtil.method_CollectBusiness(LoginActivity.this, datainfo);
							// 用户信息
							HttpMethodUtil.method_getUserInfo(LoginActivity.this);
							// 开启消息服务
							HelperUtil.startMsgService(LoginActivity.this);

							setResult(RESULT_OK);
							if (istoMain) {
								HelperUtil.startMainActivity(LoginActivity.this);
							} else {
								finish();
							}
						}

						break;

					default:
						break;
				}
			}
		}, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(LoginActivity.this, R.anim.keep, R.anim.transalte_bottom_out);
	}

	@Override
	public void onBackPressed() {
		// Back press goes straight to finish, which plays the slide-down exit animation.
		finish();
	}

	class MyTextWather implements TextWatcher {
		EditText editText;


		public MyTextWather(EditText editText) {
			super();
			this.editText = editText;
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
								  int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
							  int count) {
		}

		public void afterTextChanged(Editable s) {

			// A null tag is skipped, so the watcher also works on a field without a clear icon.
			ImageView img = (ImageView) editText.getTag();
			if(!editText.getText().toString().trim().equals("") ){
				if(img!=null){
					img.setVisibility(View.VISIBLE);
				}
			}else{
				if(img!=null){
					img.setVisibility(View.GONE);
				}
			}

			// Both watchers recompute the button from both fields, so typing in either one updates
			// it. For example, a username of only spaces trims to empty and keeps the button
			// disabled.
			if (!edit_pwd.getText().toString().trim().equals("")
					&& !edit_username.getText().toString().trim().equals("")) {
				btn_login.setBackgroundResource(R.drawable.button_circle_theme);
				btn_login.setTextColor(getResources().getColor(R.color.white));
				btn_login.setEnabled(true);
			} else {
				btn_login.setBackgroundResource(R.drawable.button_grey);
				btn_login.setTextColor(getResources().getColor(R.color.theme_grey));
				btn_login.setEnabled(false);
			}
		}
	}

}
