package com.daltezo.bean;

/** 图书列表分类中的Top对象 class **/
class BookListInfo {
	/**
	 * Package-private, so it is reachable only from com.daltezo.bean, for example through
	 * BookList.topinfo.
	 */
	public String id;
	public String name;
	public String picurl;
	public String desc;
}
