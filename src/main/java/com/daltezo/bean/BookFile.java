/*
 * Data holder recording whether a book and its complete folder exist.
 */
package com.daltezo.bean;

/**
 * 判断图书文件是否存在的封装
 */
public class BookFile {
	public String bookId;
	public String bookName;
	/**是否存在书籍 **/
	public boolean existBook;
	/**是否存在完整书籍文件夹 **/
	public boolean existFolter;
}
