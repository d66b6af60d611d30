/*
 * Zips a two-file folder with RMZIPUtil, unzips it into a new folder and checks that both files'
 * UTF-8 contents survive, the nested chapter path included.
 */
package com.gardatix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RMZIPUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void folderZippedAndUnzippedBack() throws Exception {
		File src = tmp.newFolder("book");
		write(new File(src, "mimetype"), "application/epub+zip");
		write(new File(src, "OEBPS/Text/ch1.xhtml"), "<p>第一章</p>");
		File zip = new File(tmp.getRoot(), "book.zip");

		RMZIPUtil.ZipFolder(src.getPath(), zip.getPath());
		File out = new File(tmp.getRoot(), "out");
		RMZIPUtil.UnZipFolder(zip.getPath(), out.getPath());

		assertEquals("application/epub+zip", read(new File(out, "mimetype")));
		assertEquals("<p>第一章</p>", read(new File(out, "OEBPS/Text/ch1.xhtml")));
	}

	private static void write(File f, String text) throws Exception {
		// Missing parent folders are created first, so nested paths such as OEBPS/Text can be
		// written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
