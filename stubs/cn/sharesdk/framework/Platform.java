/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework.Platform). No QQ or WeChat service is
 * behind it: share takes the content and answers at once through the listener the app gave, with
 * a completed share.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

	/** What to share; Wechat.ShareParams adds WeChat's own fields. */
	public static class ShareParams {
		private String title;
		private String text;
		private String titleUrl;
		private String siteUrl;
		private String imageUrl;

		public void setTitle(String title) {
			this.title = title;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setTitleUrl(String titleUrl) {
			this.titleUrl = titleUrl;
		}

		public void setSiteUrl(String siteUrl) {
			this.siteUrl = siteUrl;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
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
		if (listener == null) {
			return;
		}
		// 9 is ShareSDK's action code for a share
		listener.onComplete(this, 9, new HashMap<String, Object>());
	}
}
