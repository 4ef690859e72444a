/*
 * Small device helpers: density conversion, network and storage state, the app version, intents
 * for Wi-Fi settings and the dialer, and hiding the soft keyboard.
 */
package com.galletor.yikouguo.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 系统相关
 */
public class SystemUtil {

	public static int dip2px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 5 dp at density 1.5 is 7.5 +
		// 0.5 = 8 px.
		return (int) (dp * scale + 0.5f);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active.
		return info != null && info.isConnected();
	}

	/** 打开 wifi 设置 */
	public static void open_wifi(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/** 隐藏软键盘 */
	public static void hiddenKeyBord(Activity activity, EditText edit) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	/** 拨号 (opens the dialer with the number; the user places the call) */
	public static void callTel(Context context, String tel) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
		// Starting an activity from a context that isn't an Activity, such as a service, needs a
		// new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// Gives "" when the package reports no version name or can't be found.
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static boolean hasSdcard(Context context) {
		// True only when external storage is mounted with read-write access.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
