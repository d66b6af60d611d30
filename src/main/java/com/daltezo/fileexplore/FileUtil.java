package com.daltezo.fileexplore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * File browsing, scanning and copying for the local import (FileExploreActivity, ScanAsdyncTask).
 * Importable books are the .epub, .txt and .pdf files the shelf and DataLoader.tryRead open.
 */
public class FileUtil {

	public static final int TYPE_OTHER = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_EPUB = 2;
	public static final int TYPE_TXT = 3;
	public static final int TYPE_PDF = 4;

	/** A folder that scans skip (the app's own cache). */
	public static String noSearchPath;
	/** The folder getCurDirFileNames lists. */
	public static String m_sCurrentPath = Global.ROOT_PATH;
	/** The books found by the running scan; cleared before each scan. */
	public static List<String> pathList = new ArrayList<String>();
	/** The paths of the copies copyFile made. */
	public static ArrayList<String> importListPath = new ArrayList<String>();

	/**
	 * Makes dir the current folder; false, and nothing changes, when it is not a readable folder.
	 */
	public static boolean setCurPath(String dir) {
		if (dir == null) {
			return false;
		}
		File file = new File(dir);
		if (!file.isDirectory() || file.listFiles() == null) {
			return false;
		}
		m_sCurrentPath = dir;
		return true;
	}

	/**
	 * The absolute paths of the current folder's visible subfolders, then its books, each by name.
	 */
	public static List<String> getCurDirFileNames() {
		List<String> folders = new ArrayList<String>();
		List<String> books = new ArrayList<String>();
		File[] files = m_sCurrentPath == null ? null : new File(m_sCurrentPath).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				if (f.isDirectory()) {
					folders.add(f.getAbsolutePath());
				} else if (isTargetFileType(f.getAbsolutePath())) {
					books.add(f.getAbsolutePath());
				}
			}
		}
		Comparator<String> byName = new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return getFileName(a).compareToIgnoreCase(getFileName(b));
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(books, byName);
		folders.addAll(books);
		return folders;
	}

	/** 1 for a folder, 2 epub, 3 txt, 4 pdf, 0 for anything else. */
	public static int getFileType(String path) {
		if (new File(path).isDirectory()) {
			return TYPE_FOLDER;
		}
		if (path.endsWith(".epub")) {
			return TYPE_EPUB;
		}
		if (path.endsWith(".txt")) {
			return TYPE_TXT;
		}
		if (path.endsWith(".pdf")) {
			return TYPE_PDF;
		}
		return TYPE_OTHER;
	}

	/** True for a file the shelf can import. */
	public static boolean isTargetFileType(String path) {
		int type = getFileType(path);
		return type == TYPE_EPUB || type == TYPE_TXT || type == TYPE_PDF;
	}

	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * Looks through dir and its subfolders (but not noSearchPath) for books, adding them to
	 * pathList, which it returns.
	 */
	public static List<String> scanfile(String dir) {
		File[] files = new File(dir).listFiles();
		if (files == null) {
			return pathList;
		}
		for (File f : files) {
			String path = f.getAbsolutePath();
			if (f.isDirectory()) {
				if (noSearchPath == null || !path.startsWith(noSearchPath)) {
					scanfile(path);
				}
			} else if (isTargetFileType(path)) {
				pathList.add(path);
			}
		}
		return pathList;
	}

	/**
	 * Copies the file into destDir under its own name and records the copy in importListPath.
	 */
	public static boolean copyFile(String srcPath, String destDir) {
		File src = new File(srcPath);
		File dest = new File(destDir, src.getName());
		InputStream in = null;
		OutputStream out = null;
		try {
			dest.getParentFile().mkdirs();
			in = new FileInputStream(src);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			importListPath.add(dest.getAbsolutePath());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
