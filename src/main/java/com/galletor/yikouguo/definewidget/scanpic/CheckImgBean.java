package com.galletor.yikouguo.definewidget.scanpic;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择结果：the absolute paths CheckImgActivity holds selected. One live list, kept between
 * picker visits; the screen that shows the pictures removes the ones it drops.
 */
public class CheckImgBean {

	private static CheckImgBean imgBean;

	private final List<String> listImg = new ArrayList<String>();

	public static synchronized CheckImgBean getImgBean() {
		if (imgBean == null) {
			imgBean = new CheckImgBean();
		}
		return imgBean;
	}

	public List<String> getListImg() {
		return listImg;
	}
}
