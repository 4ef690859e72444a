package com.galletor.yikouguo.pojo;

/**
 * A server reply, parsed with Gson; only its state is read.
 */
public class ResultInfo {

	private ResultSate state;

	public ResultSate getState() {
		return state;
	}

}
