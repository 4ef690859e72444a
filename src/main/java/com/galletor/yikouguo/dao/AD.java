package com.galletor.yikouguo.dao;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

/**
 * 广告图片。linkUrl is the image path on the image host; businessId "-1" means no merchant.
 */
@Table(name = "t_ad")
public class AD implements Serializable {

	@Column(length = 200, name = "linkUrl")
	private String linkUrl;

	@Column(length = 50, name = "businessId")
	private String businessId;

	@Column(name = "nid")
	@Id
	// 可标注自定义主键
	private int nid;

	public String getLinkUrl() {
		return linkUrl;
	}

	public String getBusinessId() {
		return businessId;
	}

}
