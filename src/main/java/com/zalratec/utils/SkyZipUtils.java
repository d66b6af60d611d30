package com.zalratec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks an EPUB into the folder the reader opens, reporting progress in ZipUtils.zipPercent.
 */
public class SkyZipUtils {

	private final File mZipFile;
	private final File mDestDir;

	/** The zip is baseDir/fileName; it is unpacked into destDir. */
	public SkyZipUtils(String fileName, String baseDir, String destDir) {
		mZipFile = new File(baseDir, fileName);
		mDestDir = new File(destDir);
	}

	/**
	 * Unpacks every entry. encrypt: the book came out of a DRM container, so its pages (.html,
	 * .xhtml, .htm) are written in CipherUtils' encoding, which the reader decodes as it loads them;
	 * the other files (toc.ncx, the OPF, styles, images) are written plain. deleteZip: remove the
	 * zip once it is unpacked (a DRM book's temporary copy; a local import keeps its file).
	 */
	public void unzip(boolean encrypt, boolean deleteZip) throws Exception {
		ZipUtils.zipPercent = 0;
		mDestDir.mkdirs();
		ZipFile zip = new ZipFile(mZipFile);
		try {
			int total = zip.size();
			int done = 0;
			byte[] buf = new byte[8192];
			String destPath = mDestDir.getCanonicalPath();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(mDestDir, entry.getName());
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator)) {
					throw new java.io.IOException("Zip entry is outside the destination folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream out = new FileOutputStream(target);
					try {
						if (encrypt && isPage(entry.getName())) {
							CipherUtils.encrypt(in, out);
						} else {
							int n;
							while ((n = in.read(buf)) > 0) {
								out.write(buf, 0, n);
							}
						}
					} finally {
						in.close();
						out.close();
					}
				}
				done++;
				ZipUtils.zipPercent = total > 0 ? done * 100 / total : 100;
			}
		} finally {
			zip.close();
		}
		ZipUtils.zipPercent = 100;
		if (deleteZip) {
			mZipFile.delete();
		}
	}

	private static boolean isPage(String name) {
		String lower = name.toLowerCase();
		return lower.endsWith(".html") || lower.endsWith(".xhtml") || lower.endsWith(".htm");
	}
}
