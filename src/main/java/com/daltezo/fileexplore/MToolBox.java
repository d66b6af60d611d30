package com.daltezo.fileexplore;

import com.daltezo.R;

/**
 * Icons of the file browser's rows.
 */
public class MToolBox {

	/**
	 * The icon for a FileUtil file type; 0 (no icon) for other files.
	 */
	public static int getFileImage(int fileType) {
		switch (fileType) {
		case FileUtil.TYPE_FOLDER:
			return R.drawable.folder;
		case FileUtil.TYPE_EPUB:
			return R.drawable.epub;
		case FileUtil.TYPE_TXT:
			return R.drawable.txt;
		case FileUtil.TYPE_PDF:
			return R.drawable.pdf;
		default:
			return 0;
		}
	}
}
