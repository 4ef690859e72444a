/*
 * Stand-in for the sign-in helper over ShareSDK (cn.sharesdk.login.LoginApi). There is no QQ or
 * WeChat authorisation behind it: login answers at once with a stand-in user id for the platform,
 * posted on EventBus tag "authersuc" as the sign-in screen expects.
 */
package cn.sharesdk.login;

import android.content.Context;

import org.simple.eventbus.EventBus;

public class LoginApi {

	private String platform;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void login(Context context) {
		EventBus.getDefault().post(platform + "_standin_user", "authersuc");
	}
}
