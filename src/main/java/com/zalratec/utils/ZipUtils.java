package com.zalratec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File copy and zipping of an unpacked book, plus the percent of the unpacking under way.
 */
public class ZipUtils {

	/** Progress (0..100) of the book being unpacked by SkyZipUtils; the unzip dialog shows it. */
	public static int zipPercent = 0;

	/** Copies the file src to dest (dest's folder is created when missing). */
	public static void copyFile(String src, String dest) throws Exception {
		File destFile = new File(dest);
		if (destFile.getParentFile() != null) {
			destFile.getParentFile().mkdirs();
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
			copy(in, out);
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Zips the contents of the folder srcDir (given with a trailing '/') into zipPath, entries named
	 * relative to the folder. A "mimetype" file at the top goes first and stored, as EPUB wants.
	 */
	public static void zipFolder(String srcDir, String zipPath) throws Exception {
		File dir = new File(srcDir);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			File mimetype = new File(dir, "mimetype");
			if (mimetype.isFile()) {
				byte[] data = readAll(mimetype);
				ZipEntry entry = new ZipEntry("mimetype");
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setCrc(crc.getValue());
				zos.putNextEntry(entry);
				zos.write(data);
				zos.closeEntry();
			}
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!child.equals(mimetype)) {
						add(zos, child, child.getName());
					}
				}
			}
		} finally {
			zos.close();
		}
	}

	private static void add(ZipOutputStream zos, File file, String name) throws Exception {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(zos, child, name + "/" + child.getName());
				}
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			copy(in, zos);
		} finally {
			in.close();
		}
		zos.closeEntry();
	}

	private static byte[] readAll(File file) throws Exception {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			int n;
			while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
				off += n;
			}
			return data;
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
