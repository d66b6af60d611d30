/*
 * Unpacks an epub next to itself and fills chapters that OEBPS/toc.ncx lists but that are missing
 * on disk with the blank.html asset. It then hands the unpacked folder and the book's cache
 * directory to FileUtils.fusionFile and zips that directory into a new epub. A temporary zip
 * replaces the old epub only after zipping succeeds. The Boolean outcome goes to the listener on
 * the UI thread, so a listener must be supplied.
 */
package com.model;

import android.content.Context;
import android.os.AsyncTask;

import com.gardatix.RMZIPUtil;
import com.zalratec.utils.ReadUtils;
import com.skytree.epub.NavPoint;
import com.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FusionFileTask extends AsyncTask<String, Object, Object> {

	public interface FusionTaskListener {
		public void taskFusionFinished(Object object);
	}

	FusionTaskListener mTaskListener = null;
	String mBookId;
	String mEpubPath;
	Context mContext;

	public FusionFileTask(Context context, FusionTaskListener listener,
			String bookid, String dir) {
		mTaskListener = listener;
		mBookId = bookid;
		mEpubPath = dir;
		mContext = context;
	}

	@Override
	protected Object doInBackground(String... params) {

		File epubFile = new File(mEpubPath);
		// The target folder is the name without its last extension, so /b/x.epub unpacks to /b/x;
		// a name with no dot makes substring throw.
		File epubFolter = new File(epubFile.getParent() + "/"
				+ epubFile.getName().substring(0, epubFile.getName().lastIndexOf(".")));
		try {
			RMZIPUtil.UnZipFolder(epubFile.getPath(), epubFolter.getPath());
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}
		// 为缺失的章节文件补上空白页
		ArrayList<NavPoint> navPoints = ReadUtils.loadChapters(mContext, epubFolter.getPath()+ "/OEBPS/toc.ncx");
		File oebpsFolter = new File(epubFolter.getPath() + "/OEBPS");
		for (NavPoint navPoint : navPoints) {
			File f = new File(epubFolter.getPath() + "/OEBPS/" + navPoint.sourcePath);
			// Entries whose path resolves outside OEBPS, such as ../a.html, are skipped and get no
			// blank page.
			if (!isInsideDir(oebpsFolter, f)) {
				continue;
			}
			if (!f.exists()) {
				try {
				    f.createNewFile();
					FileOutputStream stream = new FileOutputStream(f);
					try {
						byte[] buf= ReadUtils.getFromAssets(mContext,"html/blank.html").getBytes();
						stream.write(buf);
					} finally {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		File bookFolter = CacheHandler.getInstance().getBookDir(mContext,
				mBookId);
		
		FileUtils.fusionFile(epubFolter.getPath(), bookFolter.getPath());
		// The path getBookDir returns for "tempZip" is used as a file, emptied by deleting and
		// recreating it before zipping.
		File tempZip = new File(CacheHandler.getInstance().getBookDir(mContext,"tempZip").getPath());
		tempZip.delete();
		try {
			tempZip.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		String[] fileList = bookFolter.list();
		Collection<File> resFileList = new ArrayList<File>();	
		for(String f : fileList){
			File file = new File(bookFolter+"/"+f);
			resFileList.add(file);
		}
		try {
			RMZIPUtil.zipFiles(resFileList, tempZip);
		} catch (Exception e) {
			e.printStackTrace();
			tempZip.delete();
			return false;
		}
		String bookPath = CacheHandler.getInstance().getBookDir(mContext,mBookId).getPath()+".epub";
		File originalZip = new File(bookPath);
		// The old epub is deleted only now, after the new zip has been written.
		originalZip.delete();
		tempZip.renameTo(new File(bookPath));
		// True once unzipping and zipping have succeeded.
		return true;
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		mTaskListener.taskFusionFinished(result);
	}

	/**
	 * Compares canonical paths with a trailing separator, so neither /a/OEBPS2/x nor /a/OEBPS
	 * itself counts as inside /a/OEBPS; an I/O error counts as outside.
	 */
	private static boolean isInsideDir(File base, File f) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
