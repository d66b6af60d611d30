/*
 * Lists the book cache directory as BookFile records, one per file or folder, and keeps them in a
 * lazily created singleton. getRefreshBookList rescans the directory and stores the list.
 * getBookFiles returns that stored list without rescanning, so it is null before the first
 * refresh.
 */
package com.model;

import android.content.Context;

import com.daltezo.bean.BookFile;

import java.io.File;
import java.util.ArrayList;

public class BookFileManager {
	private ArrayList<BookFile> mBookFiles;
	private Context mContext;
	private static BookFileManager mManager;
	
	public static BookFileManager getInstance(Context context){
		if(mManager == null){
			mManager = new BookFileManager(context);
		}
		return mManager;
	}
	
	private BookFileManager(Context context){
		mContext = context;
	}
	
	public ArrayList<BookFile> getBookFiles(){
		return mBookFiles;
	}
	/** 书籍列表 */
	public ArrayList<BookFile> getRefreshBookList() {
		mBookFiles = getBooks(CacheHandler.getInstance().getBookDir(mContext, null).getAbsolutePath());
		return mBookFiles;
	}

	/** 获取指定目录下的书籍 */
	public ArrayList<BookFile> getBooks(String path) {
		ArrayList<BookFile> fs = new ArrayList<BookFile>();
		File f = new File(path);
		// A missing path yields null, while an existing empty directory yields an empty list, so
		// callers must handle both.
		if (!f.exists()) { // 判断路径是否存在
			return null;
		}
		
		File[] files = f.listFiles();// 列出所有文件
		
		if(files == null || files.length <= 0)
			return fs;
		
		for(final File b : files){
			BookFile bookFile = new BookFile();
			if(b.isFile()){
				bookFile.existBook = true;
			}else{
				bookFile.existFolter = true;
			}
			
			String tag = b.getName();
			// bookId is the name up to the first dot, so "12.part.epub" gives "12"; a name without
			// a dot leaves bookId unset.
			int index = tag.indexOf(".");

			if(-1 != index)
				bookFile.bookId = tag.substring(0,tag.indexOf("."));
			
			bookFile.bookName = tag;
			
			fs.add(bookFile);
		}
		
		return fs;
	}

}
