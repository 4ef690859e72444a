/*
 * Stand-in for ShareSDK (cn.sharesdk.framework.ShareSDK): the members the app calls. There is no
 * share or sign-in service behind it; see Platform and cn.sharesdk.login.LoginApi.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(name);
	}
}
