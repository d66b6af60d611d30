/*
 * Plain data holder for a previewed book and the reader comments attached to it.
 */
package com.daltezo.bean;

import java.util.List;

/** 预览的书籍类 **/
public class Book {
	public String id;
	public String name;
	public String author;
	public String desc;
	public String num;
	public String pubdate;
	public String label;
	public String picurl;
	public List<BookComment> commentlist;

	/**
	 * BookComment is a non-static inner class, so each BookComment can only be created through an
	 * existing Book instance.
	 */
	public class BookComment {
		public String id;
		public String name;
		public int starnum;
		public String content;
		public String commentdate;

		public BookComment(String id, String name, int starnum, String content,
				String commentdate) {
			this.id = id;
			this.name = name;
			this.starnum = starnum;
			this.content = content;
			this.commentdate = commentdate;
		}

	}
}
