package com.galletor.yikouguo.dao;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.io.Serializable;

/**
 * 用户消息。Mapped to table t_msg. idInt is the local row id, id the server's message id;
 * state 1 marks an unread message.
 */
@Table(name = "t_msg")
public class Msg implements Serializable {

	@Column(length = 50, name = "id")
	private String id;

	@Column(length = 100, name = "title")
	private String title;

	@Column(length = 500, name = "msg")
	private String msg;

	@Column(length = 50, name = "orderNo")
	private String orderNo;

	@Column(name = "createTime", type = "INTEGER")
	private long createTime;

	@Column(name = "state", type = "INTEGER")
	private int state;

	@Column(length = 100, name = "uid")
	private String uid;

	@Column(name = "idInt")
	@Id
	// 可标注自定义主键
	private int idInt;

	public String getTitle() {
		return title;
	}

	public String getMsg() {
		return msg;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public long getcreateTime() {
		return createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getIdInt() {
		return idInt;
	}

	public void setIdInt(int idInt) {
		this.idInt = idInt;
	}

}
