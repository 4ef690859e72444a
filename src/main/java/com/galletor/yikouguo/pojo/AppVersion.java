package com.galletor.yikouguo.pojo;

import java.io.Serializable;

/**
 * 新版本信息. url is the APK path relative to the download host.
 */
public class AppVersion implements Serializable {

	private String url;

	public String getUrl() {
		return url;
	}

}
