package com.galletor.yikouguo.dao;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

/**
 * 商家分类。Mapped to table t_category; orders 1 to 5 place it on the category buttons.
 */
@Table(name = "t_category")
public class BusinessType implements Serializable {

	@Column(length = 50, name = "id")
	private String id;

	@Column(length = 50, name = "name")
	private String name;

	@Column(name = "orders", type = "INTEGER")
	private int orders;

	@Column(name = "nid")
	@Id
	// 可标注自定义主键
	private int nid;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getOrders() {
		return orders;
	}

}
