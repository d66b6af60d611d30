/*
 * Pairs one category's top info with the books listed under it.
 */
package com.daltezo.bean;

import java.util.List;

/** 图书列表分类 **/
public class BookList {
	public BookListInfo topinfo;
	public List<Book> books;
}
