package com.zalratec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local encoding of book content kept on the device (the pages SkyZipUtils unpacks from a DRM
 * book, and PDFs through pdfEncrypt).
 *
 * Format of an encoded file: the 8 ASCII bytes "RMKJCIPH" (the header isEncrypt looks for), then
 * the whole plain content encrypted with AES/CBC/PKCS5Padding under KEY and IV below (16 ASCII bytes
 * each). decrypInputStream takes a stream positioned at the header and gives the plain bytes.
 */
public class CipherUtils {

	private static final String HEADER = "RMKJCIPH";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY = "daltezo-book-key";
	private static final String IV = "rmkj-content-iv0";

	/** True when the file starts with the header of this encoding. */
	public static boolean isEncrypt(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		byte[] head = new byte[HEADER.length()];
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readFully(in, head) && Arrays.equals(head, HEADER.getBytes("US-ASCII"));
		} catch (IOException e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Reads the header off an encoded stream and returns a stream of the plain content. */
	public static InputStream decrypInputStream(InputStream in) throws Exception {
		byte[] head = new byte[HEADER.length()];
		if (!readFully(in, head) || !Arrays.equals(head, HEADER.getBytes("US-ASCII"))) {
			throw new IOException("not an encoded stream");
		}
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE));
	}

	/** Writes src encoded to dest (its folder is created when missing). */
	public static void pdfEncrypt(String src, String dest) {
		File destFile = new File(dest);
		if (destFile.getParentFile() != null) {
			destFile.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		boolean done = false;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(destFile);
			encrypt(in, out);
			done = true;
		} catch (Exception e) {
			e.printStackTrace();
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
			if (!done && out != null) {
				destFile.delete();
				// The book's folder tells DataLoader the book is unpacked; once empty it goes too,
				// so the next open unpacks the book again.
				if (destFile.getParentFile() != null) {
					destFile.getParentFile().delete();
				}
			}
		}
	}

	/** Writes the header and the encoded content of in to out; out is left open. */
	public static void encrypt(InputStream in, OutputStream out) throws Exception {
		out.write(HEADER.getBytes("US-ASCII"));
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			byte[] part = cipher.update(buf, 0, n);
			if (part != null) {
				out.write(part);
			}
		}
		out.write(cipher.doFinal());
		out.flush();
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("US-ASCII"), "AES"),
				new IvParameterSpec(IV.getBytes("US-ASCII")));
		return cipher;
	}

	private static boolean readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				return false;
			}
			off += n;
		}
		return true;
	}
}
