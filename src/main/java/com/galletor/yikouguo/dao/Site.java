/*
 * An ORM entity for table t_site. The annotated fields are columns and nid is the key. The index
 * and sites fields have no @Column annotation, so a nested list of child sites can be held in
 * memory without being mapped.
 */
package com.galletor.yikouguo.dao;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;
import java.util.List;

@Table(name = "t_site")
public class Site implements Serializable {

	@Column(length = 100, name = "id")
	public String id;
	@Column(length = 100, name = "name")
	public String name;
	@Column(length = 50, name = "businesses")
	public String businesses;
	/**
	 * The stored column is indexs; the separate index field below is not mapped.
	 */
	@Column(name = "indexs", type = "INTEGER")
	public int indexs;

	public int index;

	public List<Site> sites;

	@Column(name = "nid")
	@Id
	// 可标注自定义主键
	public int nid;

}
