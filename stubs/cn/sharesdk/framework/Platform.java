/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform). No QQ or WeChat service is
 * behind it: share answers at once through the listener the app gave, with a completed share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	/** What to share; Wechat.ShareParams adds WeChat's own fields. No service takes them here. */
	public static class ShareParams {
		public void setTitle(String title) {
		}

		public void setText(String text) {
		}

		public void setTitleUrl(String titleUrl) {
		}

		public void setSiteUrl(String siteUrl) {
		}

		public void setImageUrl(String imageUrl) {
		}
	}

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		// 9 is ShareSDK's action code for a share
		listener.onComplete(this, 9, new HashMap<String, Object>());
	}
}
