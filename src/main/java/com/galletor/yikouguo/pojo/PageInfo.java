package com.galletor.yikouguo.pojo;

/**
 * 分页信息, parsed with Gson from a reply's "page".
 */
public class PageInfo {

	public int currentPage;
	public int totalPage;
	// 是否还有下一页
	public boolean next;

}
