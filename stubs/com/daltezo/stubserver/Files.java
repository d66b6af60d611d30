/*
 * Builds in memory the files the server hands out, made from catalogue text: EPUB zips, a PDF with
 * one page per chapter, single-colour PNGs and a fixed buffer of silent MP3 frames. The epub
 * method fills the manifest, spine and navigation map in a single pass over the chapters, so item
 * ids and play order stay in step. It writes the mimetype entry first and uncompressed, before the
 * container, package and chapter pages. When asked, it runs each page through des3 before adding
 * it.
 */
package com.daltezo.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the stand-in server (see StubServer): the files it serves, made from the catalogue's text.
 * EPUBs (mimetype, META-INF/container.xml, OEBPS/content.opf, OEBPS/toc.ncx, OEBPS/Text/*.xhtml), a plain
 * PDF, solid-colour PNG covers and a short silent MP3. A serial's chapter pages are Triple-DES encoded the
 * way com.utils.Des3Utils decodes them.
 */
final class Files {

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	private Files() {
	}

	/** The name of a chapter's page inside OEBPS: by chapter id for a serial, else by its position. */
	static String pageName(JsonObject chapter, int index) {
		if (chapter.has("id")) {
			return "Text/" + chapter.get("id").getAsString() + ".xhtml";
		}
		return "Text/chapter" + (index + 1) + ".xhtml";
	}

	/** The NavPoint id of a chapter: a serial's chapter id (the app matches chapterlist ids with it). */
	static String navId(JsonObject chapter, int index) {
		if (chapter.has("id")) {
			return chapter.get("id").getAsString();
		}
		return "navPoint-" + (index + 1);
	}

	/**
	 * An EPUB of a book. include[i] says whether chapter i's page is in the file; listAll puts every chapter
	 * in the manifest and the table of contents (a serial, whose missing pages the app fills in), otherwise
	 * only the included ones. encrypt encodes each page with Des3.
	 */
	static byte[] epub(String bookId, String title, String author, JsonArray chapters, boolean[] include,
			boolean listAll, boolean encrypt) throws IOException {
		String uid = "urn:daltezo:book:" + bookId;
		StringBuilder manifest = new StringBuilder();
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		List<String> names = new ArrayList<String>();
		List<byte[]> pages = new ArrayList<byte[]>();
		int order = 0;
		for (int i = 0; i < chapters.size(); i++) {
			if (!listAll && !include[i]) {
				continue;
			}
			JsonObject ch = chapters.get(i).getAsJsonObject();
			String page = pageName(ch, i);
			String chTitle = ch.get("title").getAsString();
			String item = "item" + (i + 1);
			order++;
			manifest.append("<item id=\"").append(item).append("\" href=\"").append(page)
					.append("\" media-type=\"application/xhtml+xml\"/>\n");
			spine.append("<itemref idref=\"").append(item).append("\"/>\n");
			nav.append("<navPoint id=\"").append(esc(navId(ch, i))).append("\" playOrder=\"").append(order)
					.append("\"><navLabel><text>").append(esc(chTitle)).append("</text></navLabel><content src=\"")
					.append(page).append("\"/></navPoint>\n");
			if (include[i]) {
				byte[] xhtml = xhtml(chTitle, ch.getAsJsonArray("text")).getBytes(UTF8);
				names.add("OEBPS/" + page);
				pages.add(encrypt ? des3(xhtml) : xhtml);
			}
		}
		String opf = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<package xmlns=\"http://www.idpf.org/2007/opf\" unique-identifier=\"BookId\" version=\"2.0\">\n"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n"
				+ "<dc:identifier id=\"BookId\">" + uid + "</dc:identifier>\n"
				+ "<dc:title>" + esc(title) + "</dc:title>\n"
				+ "<dc:creator opf:role=\"aut\">" + esc(author) + "</dc:creator>\n"
				+ "<dc:language>zh</dc:language>\n"
				+ "</metadata>\n<manifest>\n"
				+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
				+ manifest + "</manifest>\n<spine toc=\"ncx\">\n" + spine + "</spine>\n</package>\n";
		String ncx = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
				+ "<head><meta name=\"dtb:uid\" content=\"" + uid + "\"/><meta name=\"dtb:depth\" content=\"1\"/>"
				+ "<meta name=\"dtb:totalPageCount\" content=\"0\"/><meta name=\"dtb:maxPageNumber\" content=\"0\"/></head>\n"
				+ "<docTitle><text>" + esc(title) + "</text></docTitle>\n"
				+ "<navMap>\n" + nav + "</navMap>\n</ncx>\n";
		String container = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
				+ "</container>\n";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		byte[] mimetype = "application/epub+zip".getBytes(LATIN1);
		ZipEntry first = new ZipEntry("mimetype");
		first.setMethod(ZipEntry.STORED);
		first.setSize(mimetype.length);
		CRC32 crc = new CRC32();
		crc.update(mimetype);
		first.setCrc(crc.getValue());
		zip.putNextEntry(first);
		zip.write(mimetype);
		zip.closeEntry();
		put(zip, "META-INF/container.xml", container.getBytes(UTF8));
		put(zip, "OEBPS/content.opf", opf.getBytes(UTF8));
		put(zip, "OEBPS/toc.ncx", ncx.getBytes(UTF8));
		for (int i = 0; i < names.size(); i++) {
			put(zip, names.get(i), pages.get(i));
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	static String xhtml(String title, JsonArray paragraphs) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
				.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n")
				.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>").append(esc(title))
				.append("</title></head>\n<body>\n<h2>").append(esc(title)).append("</h2>\n");
		for (JsonElement p : paragraphs) {
			sb.append("<p>").append(esc(p.getAsString())).append("</p>\n");
		}
		sb.append("</body></html>\n");
		return sb.toString();
	}

	/** "DESede/CBC/PKCS5Padding" over all the bytes, key "daltezo-serial-chapters!", IV "rmkjdltz". */
	static byte[] des3(byte[] plain) throws IOException {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					factory.generateSecret(new DESedeKeySpec("daltezo-serial-chapters!".getBytes(LATIN1))),
					new IvParameterSpec("rmkjdltz".getBytes(LATIN1)));
			return cipher.doFinal(plain);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** A PDF with one page per chapter: title and paragraphs in Helvetica (the PDF book's text is ASCII). */
	static byte[] pdf(String title, JsonArray chapters) {
		List<String> objects = new ArrayList<String>();
		int pages = chapters.size();
		// 1 catalog, 2 page tree, 3 font, then a page and its content stream per chapter
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(4 + i * 2).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 0; i < pages; i++) {
			JsonObject ch = chapters.get(i).getAsJsonObject();
			StringBuilder text = new StringBuilder("BT /F1 18 Tf 50 780 Td (" + pdfEsc(ch.get("title").getAsString())
					+ ") Tj /F1 12 Tf 0 -30 Td");
			for (JsonElement p : ch.getAsJsonArray("text")) {
				text.append(" (").append(pdfEsc(p.getAsString())).append(") Tj 0 -18 Td");
			}
			text.append(" ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
					+ (5 + i * 2) + " 0 R >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.length();
			out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = out.length();
		out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			out.append(String.format("%010d 00000 n \n", offset));
		}
		out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R /Info << /Title (")
				.append(pdfEsc(title)).append(") >> >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		return out.toString().getBytes(LATIN1);
	}

	private static String pdfEsc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '(' || c == ')' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 128) {
				sb.append(c);
			} else {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	/** A PNG of one colour (rgb 0xRRGGBB). */
	static byte[] png(int width, int height, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < height; y++) {
				raw.write(0);
				for (int x = 0; x < width; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9));
			d.write(raw.toByteArray());
			d.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, width);
			int32(ihdr, height);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(LATIN1);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}

	/** About half a second of silence: MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, zero side info. */
	static byte[] mp3() {
		int frame = 417;
		byte[] out = new byte[frame * 20];
		for (int i = 0; i < 20; i++) {
			out[i * frame] = (byte) 0xff;
			out[i * frame + 1] = (byte) 0xfb;
			out[i * frame + 2] = (byte) 0x90;
			out[i * frame + 3] = (byte) 0x64;
		}
		return out;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
