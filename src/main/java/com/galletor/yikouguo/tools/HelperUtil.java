package com.galletor.yikouguo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galletor.yikouguo.R;
import com.galletor.yikouguo.common.CommParam;
import com.galletor.yikouguo.common.FinalVarible;
import com.galletor.yikouguo.common.InitAppliction;
import com.galletor.yikouguo.common.MHandler;
import com.galletor.yikouguo.dao.BusinessDaoImpl;
import com.galletor.yikouguo.dao.DBUtil;
import com.galletor.yikouguo.pojo.AppVersion;
import com.galletor.yikouguo.pojo.User;
import com.galletor.yikouguo.service.MsgService;
import com.galletor.yikouguo.view.LoginActivity;
import com.galletor.yikouguo.view.MainActivity;
import com.galletor.yikouguo.view.home.merchant.Goods;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

import java.util.List;
import java.util.Locale;

/**
 * 常用操作: session, screens, number and text display.
 */
public class HelperUtil {

	private Activity activity;

	/** The one caller passes no handler and no prompt (it tells "latest version" itself); both go unused. */
	public HelperUtil(Activity activity, Handler handler, boolean showPrompt) {
		this.activity = activity;
	}

	/**
	 * 版本检查. Posts a Bundle on EventBus tag "appversion": "isnew", and "app" (AppVersion)
	 * when the server's versionCode is above the installed one.
	 */
	public void checkNewApp(RequestParams params) {
		new MHandler(activity, FinalVarible.GETURL_ADORCHECKUPDATE, params, false, null, null,
				false, false, new MHandler.DataCallBack() {
					@Override
					public void returnMessage(Message message) {
						if (message.what != 0)
							return;
						String data = message.getData().getString("data");
						if (data == null || data.equals(""))
							return;
						Bundle bundle = new Bundle();
						try {
							int serverCode = new JSONObject(data).optInt("versionCode", 0);
							boolean isnew = serverCode > getVersionCode(activity);
							bundle.putBoolean("isnew", isnew);
							if (isnew)
								bundle.putSerializable("app", new Gson().fromJson(data, AppVersion.class));
						} catch (JSONException | JsonSyntaxException e) {
							Logger.e("HelperUtil", "version reply: " + e);
							return;
						}
						EventBus.getDefault().post(bundle, "appversion");
					}
				});
	}

	@SuppressWarnings("deprecation")
	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Stores the signed-in user: "user_detail", the phone number as "current_username" and, when
	 * pwd isn't empty, "current_pwd" (a refresh passes "" and keeps the stored one). Sets the user
	 * in CommParam and posts it (default tag) and "login_suc".
	 */
	public static void saveUserInfo(SharedPreferences userShare, String pwd, String userJson) {
		SharedUtil.commitAESInfo(userShare, FinalVarible.USERDETAIL, userJson);
		User user = null;
		try {
			user = new Gson().fromJson(userJson, User.class);
		} catch (JsonSyntaxException e) {
			Logger.e("HelperUtil", "user json: " + e);
		}
		if (pwd != null && !pwd.equals(""))
			SharedUtil.commitAESInfo(userShare, FinalVarible.CURR_PWD, pwd);
		if (user == null)
			return;
		String phone = user.getPhoneNum();
		// A third-party account's number starts with "#" and can't log in by phone.
		if (phone != null && !phone.equals("") && !phone.startsWith("#"))
			SharedUtil.commitAESInfo(userShare, FinalVarible.CURR_NAME, phone);
		CommParam.getInstance().setUserInfo(user);
		EventBus.getDefault().post(user);
		EventBus.getDefault().post("suc", FinalVarible.TAG_LOGINFRESH);
	}

	/**
	 * 退出登录: forgets the session, the user's cached lists and stored favourites, stops the
	 * message service and posts "modify". clearPwd also forgets the password, so the next start
	 * does not sign in again; the user name stays for the login form.
	 */
	public static void logOut(Activity activity, boolean clearPwd) {
		CommParam.getInstance().setUid(null);
		CommParam.getInstance().setUserInfo(null);
		SharedPreferences userShare = activity.getSharedPreferences(FinalVarible.USER_SHARE, Context.MODE_PRIVATE);
		String name = SharedUtil.getAESInfo(userShare, FinalVarible.CURR_NAME);
		String pwd = SharedUtil.getAESInfo(userShare, FinalVarible.CURR_PWD);
		SharedUtil.clearInfo(userShare);
		if (!name.equals(""))
			SharedUtil.commitAESInfo(userShare, FinalVarible.CURR_NAME, name);
		if (!clearPwd && !pwd.equals(""))
			SharedUtil.commitAESInfo(userShare, FinalVarible.CURR_PWD, pwd);
		DBUtil.clearData(activity, new BusinessDaoImpl(activity), "t_ad_collect", null);
		activity.stopService(new Intent(activity, MsgService.class));
		EventBus.getDefault().post("logout", "modify");
	}

	/**
	 * Opens MainActivity (the one already open, if any) and closes the caller.
	 */
	public static void startMainActivity(Activity activity) {
		Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Opens LoginActivity for result (request code 16); after logging in it closes and returns
	 * to the caller.
	 */
	public static void startLoginActivity(Activity activity) {
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("istomain", false);
		AnimationUtil.startAnimation(activity, intent, R.anim.transalte_bottom_in, R.anim.keep);
	}

	/** 开启消息服务 */
	public static void startMsgService(Context context) {
		context.startService(new Intent(context, MsgService.class));
	}

	/** 头像 */
	public static void showHeardImg(String headPath, ImageView iv) {
		if (headPath == null || headPath.equals("")) {
			iv.setImageResource(R.mipmap.no_pic);
			return;
		}
		ImageLoader.getInstance().displayImage("http://shop.example/" + headPath, iv,
				InitAppliction.getInstance().getOptions_heard());
	}

	/** 文字 [start,end) 变色 */
	public static void changeTextpartColor(TextView tv, int color, int start, int end) {
		CharSequence text = tv.getText();
		int length = text.length();
		start = Math.max(0, Math.min(start, length));
		end = Math.max(start, Math.min(end, length));
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(builder);
	}

	public static ImageView createImageview(Context context, int width, int height) {
		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		params.setMargins(0, 0, SystemUtil.dip2px(context, 5), 0);
		imageView.setLayoutParams(params);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	/** 保留两位小数 30 -> "30.00" */
	public static String getTwoDecimal(double value) {
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * One line per chosen dish, "name ×count", into container (which callers empty first).
	 */
	public static void showGoods(Context context, LinearLayout container, List<Goods> goods) {
		if (goods == null)
			return;
		for (Goods item : goods) {
			TextView tv = new TextView(context);
			tv.setText(StringUtil.setStringArgument(item.name) + " ×" + item.getNum());
			tv.setSingleLine(true);
			container.addView(tv);
		}
	}
}
