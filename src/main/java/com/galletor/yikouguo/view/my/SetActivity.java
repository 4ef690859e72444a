/*
 * Settings screen that shows the app version, loads the help and about entries from the server,
 * and offers a customer-service call, an update check and logout. initWidget starts
 * method_getContent and asks HelperUtil.checkNewApp for the latest version. The version answer
 * arrives through the EventBus subscriber rec_version (tag "appversion"), which sets hasnew and
 * version; the version row's click handler then reads both. Help and about clicks open
 * WebViewActivity with the row's label and its content id, which method_getContent stores as the
 * view's tag.
 */
package com.galletor.yikouguo.view.my;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.pojo.AppVersion;
import com.galletor.yikouguo.service.AppUpdateService;
import com.galletor.yikouguo.tools.AnimationUtil;
import com.galletor.yikouguo.tools.DialogUtil;
import com.galletor.yikouguo.tools.HelperUtil;
import com.galletor.yikouguo.tools.StringUtil;
import com.galletor.yikouguo.tools.SystemUtil;
import com.galletor.yikouguo.view.BaseActivity;
import com.galletor.yikouguo.view.WebViewActivity;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.Subscriber;

public class SetActivity extends BaseActivity {
	/**
	 * Gson target for the content list, so the field names must match the JSON keys.
	 */
	class Content {
		public String id;
		public String title;
		public String texts;
	}

	private Button setbutton;
	private SharedPreferences base_share;
	private TextView tv_isnew, tv_about,tv_kefu;
	private TextView tv_xieyi;
	/**
	 * Stays false until rec_version reports. A click on the version row before that answer shows
	 * the "latest version" dialog.
	 */
	private boolean hasnew = false;
	private AppVersion version;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initHeaderBar() {
		super.initHeaderBar();
		TextView title = (TextView) findViewById(R.id.bar_title);
		title.setText(getString(R.string.Set));
		findViewById(R.id.bar_left_button).setOnClickListener(this);
		findViewById(R.id.bar_right_button).setVisibility(View.GONE);
	}

	@Override
	public void initWidget() {
		super.initWidget();
		setContentLayout(R.layout.activity_set);
		
		tv_kefu=(TextView) findViewById(R.id.tv_kefu);
		tv_kefu.setText(R.string.kefu_tel2);
		tv_xieyi = (TextView) findViewById(R.id.tv_help);
		findViewById(R.id.tv_help).setOnClickListener(this);
		tv_about = (TextView) findViewById(R.id.tv_about);
		findViewById(R.id.tv_about).setOnClickListener(this);
		findViewById(R.id.tv_versoncontrol).setOnClickListener(this);
		setbutton = (Button) findViewById(R.id.btn_exit);
		setbutton.setOnClickListener(this);
		// Without both a uid and user info nobody is logged in, so the exit button is hidden.
		if (CommParam.getInstance().getUid() == null
				|| CommParam.getInstance().getUserInfo() == null) {
			setbutton.setVisibility(View.GONE);
		}
		// 联系客服
		findViewById(R.id.tv_contact_service).setOnClickListener(this);

		// 获取信息
		tv_isnew = (TextView) findViewById(R.id.tv_isnew);
		base_share = getSharedPreferences("base_share", MODE_PRIVATE);
		// 内容管理
		method_getContent();
		// 推送版本相关信息
		RequestParams params = new RequestParams();
		params.add("business", 0 + "");
		new HelperUtil(this, null, false).checkNewApp(params);
		// The installed version name is shown in grey until rec_version reports a newer one.
		String versionString = SystemUtil.getVersionName(this);
		tv_isnew.setText("V " + versionString);
		tv_isnew.setTextColor(getResources().getColor(R.color.theme_grey));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_contact_service:
			new DialogUtil(this).commonDialog2(2, null,
					getString(R.string.cancel), getString(R.string.call), null,
					getString(R.string.kefu_tel), new DialogUtil.DialogCallBack() {
						@Override
						public void resulthandlerI(int id) {
							// In these two-button dialogs id 2 is handled as the confirm button,
							// the same way as in the update and exit dialogs below.
							if (id == 2) {
								// 拨打电话
								SystemUtil.callTel(SetActivity.this,
										getString(R.string.kefu_tel2));
							}
						}
					});
			break;
		case R.id.tv_help:
		case R.id.tv_about:
			TextView textView = (TextView) v;
			Intent aboutintent = new Intent(this, WebViewActivity.class);
			// The label and the tag (the content id set in method_getContent) tell WebViewActivity
			// which entry to load.
			aboutintent.putExtra("data", textView.getText().toString().trim());
			aboutintent.putExtra("tag", v.getTag().toString());
			AnimationUtil.startAnimation(this, aboutintent,
					R.anim.transalte_right_in, R.anim.keep);
			break;

		case R.id.tv_versoncontrol:
			if (hasnew) {
				// The update dialog is shown only when a newer AppVersion was received. Confirming
				// starts AppUpdateService with a download URL made from a fixed host plus the
				// version's relative path, and a fixed APK file name.
				if (version != null) {
					new DialogUtil(this).commonDialog2(2,
							getString(R.string.prompt),
							getString(R.string.cancel),
							getString(R.string.update_now), null,
							getString(R.string.found_last_version),
							new DialogUtil.DialogCallBack() {
								@Override
								public void resulthandlerI(int id) {
									if (id == 2) {
										// 启动下载新版本服务
										Intent i = new Intent(SetActivity.this,
												AppUpdateService.class);
										i.putExtra("url",
												"https://app-host.example/"
														+ version.getUrl());
										i.putExtra("fileName", "一口锅.apk");
										SetActivity.this.startService(i);
									}
								}
							});
				}
			} else {
				// A one-button notice telling the user the app is already the latest version.
				new DialogUtil(this).commonDialog2(1,
						getString(R.string.prompt),
						getString(R.string.sure), null, null,
						getString(R.string.latest_version), null);
			}
			break;
		case R.id.btn_exit:
			// 退出登录
			if (CommParam.getInstance().getUserInfo() != null) {
				new DialogUtil(this).commonDialog2(2,
						getString(R.string.prompt),
						getString(R.string.cancel), getString(R.string.sure),
						null, getString(R.string.are_you_sure_to_exit),
						new DialogUtil.DialogCallBack() {
							@Override
							public void resulthandlerI(int id) {
								if (id == 2) {
									HelperUtil.logOut(SetActivity.this,true);
									finish();
								}
							}
						});
			}
			break;
		case R.id.bar_left_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The first entry fills the help row and the second fills the about row; with fewer entries,
	 * the rows without one keep their layout text. The loading dialog is dismissed whatever the
	 * result.
	 */
	private void method_getContent() {
		final Dialog dialog = DialogUtil
				.loadingDialog(SetActivity.this, null, false);
		new MHandler(this, "Android/Content/select.do", null, true,
				base_share, "list", false, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						dialog.dismiss();
						switch (message.what) {

						case 0:
							String datas = message.getData().getString("data");
							if (datas != null && !datas.equals("")) {
								ArrayList<Content> contents = new Gson()
										.fromJson(
												datas,
												new TypeToken<List<Content>>() {
												}.getType());
								if (contents != null && contents.size() > 0) {
									Content content = contents.get(0);
									tv_xieyi.setText(StringUtil
											.setStringArgument(content.title));
									tv_xieyi.setTag(StringUtil
											.setStringArgument(content.id));
									if (contents.size() > 1) {
										content = contents.get(1);
										tv_about.setText(StringUtil
												.setStringArgument(content.title));
										tv_about.setTag(StringUtil
												.setStringArgument(content.id));
									}
								}
							}
							break;
						default:
							break;
						}
					}
				});
	}

	@Subscriber(tag= "appversion")
	private void rec_version(Bundle bundle){
		// Bundles without "isnew" are ignored. true stores the AppVersion and highlights the row;
		// false puts the grey installed version name back.
		if (bundle!=null&&bundle.containsKey("isnew")) {
			hasnew=bundle.getBoolean("isnew");
			if(hasnew){
				version=(AppVersion) bundle.getSerializable("app");
				tv_isnew.setText(R.string.found_last_version);
				tv_isnew.setTextColor(getResources().getColor(
						R.color.themecolor_text));
			}else {
				String versionString = SystemUtil.getVersionName(this);
				tv_isnew.setText("V " + versionString);
				tv_isnew.setTextColor(getResources().getColor(
						R.color.theme_grey));
			}
		}
	}
	/**
	 * Every close plays the slide-out-right animation, matching the slide-in used when opening the
	 * web pages.
	 */
	@Override
	public void finish() {
		super.finish();
		AnimationUtil.finishAnimation(this, R.anim.keep,
				R.anim.transalte_out_right);
	}
}
