/*
 * An ORM entity stored in table t_ad_collect. Each field with a @Column annotation maps to a
 * column of the given name and length, and nid is the @Id key. The businessType and site fields
 * have no @Column annotation, so they can hold nested objects in memory, for example from a server
 * reply, but they are not among the mapped columns.
 */
package com.galletor.yikouguo.dao;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

/**
 * The table name differs from the class name, so raw SQL or clearData calls must use t_ad_collect.
 */
@Table(name = "t_ad_collect")
public class Business implements Serializable {

	@Column(length = 200, name = "introduce")
	public String introduce;

	@Column(length = 50, name = "name")
	public String name;
	@Column(length = 200, name = "address")
	public String address;
	/**
	 * The INTEGER type is declared explicitly for int fields; the String fields rely on their
	 * length settings.
	 */
	@Column(name = "deliveryMoney", type = "INTEGER")
	public int deliveryMoney;

	@Column(length = 50, name = "id")
	public String id;

	@Column(length = 100, name = "disabled")
	public String disabled;
	
	@Column(length = 50, name = "deliveryStartTime")
	public String deliveryStartTime;
	
	@Column(length = 50, name = "deliveryEndTime")
	public String deliveryEndTime;

	@Column(length = 200, name = "icoPath")
	public String icoPath;

	public BusinessType businessType;

	public Site site;
	
	@Column(name = "consumptionLevel", type = "INTEGER")
	public int consumptionLevel;
	@Column(name = "favourableComment", type = "INTEGER")
	public int favourableComment;
	
	@Column(name = "discount", type = "INTEGER")
	public int discount;

	@Column(name = "nid")
	@Id
	// 可标注自定义主键
	private int nid;
	
	@Column(length = 100, name = "uid")
	private String uid;

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
