package com.galletor.yikouguo.pojo;

import com.galletor.yikouguo.dao.Site;

import java.util.List;

/**
 * 用户信息, parsed with Gson from the server's user JSON. A phoneNum starting with "#" belongs
 * to a third-party account; sex is 0 man, 1 woman, 2 other.
 */
public class User {

	private String id;
	private String name;
	private String phoneNum;
	private List<Site> site;
	private String invitationCode;
	// 积分
	private int vantages;
	// 余额
	private double money;
	private String headPath;
	private String birthday;
	private int sex;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public List<Site> getSite() {
		return site;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public int getVantages() {
		return vantages;
	}

	public double getMoney() {
		return money;
	}

	public String getHeadPath() {
		return headPath;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getSex() {
		return sex;
	}

}
