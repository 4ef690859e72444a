package com.galletor.yikouguo.pojo;

/**
 * The "state" of a server reply: code 0 is success, otherwise msg tells why.
 */
public class ResultSate {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

}
