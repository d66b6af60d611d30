package com.zalratec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Stream helpers and the guess of an imported text file's encoding.
 */
public class IOUtils {

	/** How much of a file guessFileEncoding looks at. */
	private static final int GUESS_SIZE = 64 * 1024;

	/**
	 * The text file's encoding: "UTF-16LE"/"UTF-16BE" for a UTF-16 byte-order mark, "UTF-8" when the
	 * start of the file is valid UTF-8 (or has a UTF-8 mark), otherwise "GBK" (Chinese text that is
	 * not UTF-8). One name, which callers may also take from a comma-separated list.
	 */
	public static String guessFileEncoding(File file) throws IOException {
		byte[] data = new byte[(int) Math.min(file.length(), GUESS_SIZE)];
		InputStream in = new FileInputStream(file);
		int len = 0;
		try {
			int n;
			while (len < data.length && (n = in.read(data, len, data.length - len)) > 0) {
				len += n;
			}
		} finally {
			in.close();
		}
		if (len >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe) {
			return "UTF-16LE";
		}
		if (len >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff) {
			return "UTF-16BE";
		}
		CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
		// Only a part of a long file is read, so a character cut at its end (underflow) is allowed.
		boolean whole = len == file.length();
		try {
			CharBuffer out = CharBuffer.allocate(len + 1);
			CoderResult result = decoder.decode(ByteBuffer.wrap(data, 0, len), out, whole);
			if (result.isError()) {
				return "GBK";
			}
			if (whole && decoder.flush(out).isError()) {
				return "GBK";
			}
		} catch (IllegalStateException e) {
			return "GBK";
		}
		return "UTF-8";
	}

	/** Copies all characters; returns how many (Integer.MAX_VALUE caps the count). */
	public static int copy(Reader reader, Writer writer) throws IOException {
		char[] buf = new char[4096];
		long count = 0;
		int n;
		while ((n = reader.read(buf)) > 0) {
			writer.write(buf, 0, n);
			count += n;
		}
		return count > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) count;
	}

	/** The stream's whole content as UTF-8 text. */
	public static String toString(InputStream in) throws IOException {
		return toString(in, "UTF-8");
	}

	/** The stream's whole content as text in the given encoding; the stream is closed. */
	public static String toString(InputStream in, String enc) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), enc);
		} finally {
			in.close();
		}
	}
}
