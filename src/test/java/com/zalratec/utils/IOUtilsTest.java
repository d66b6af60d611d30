/*
 * Writes one Chinese sentence to two temporary files, once in GBK and once in UTF-8, and checks
 * that IOUtils.guessFileEncoding names each file's encoding. TemporaryFolder removes both files
 * after the test.
 */
package com.zalratec.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilsTest {

	private static final String TEXT = "第一章 天下大势，分久必合，合久必分。\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gbkAndUtf8FilesToldApart() throws Exception {
		File gbk = tmp.newFile("gbk.txt");
		Files.write(gbk.toPath(), TEXT.getBytes("GBK"));
		File utf8 = tmp.newFile("utf8.txt");
		Files.write(utf8.toPath(), TEXT.getBytes("UTF-8"));

		assertEquals("GBK", IOUtils.guessFileEncoding(gbk));
		assertEquals("UTF-8", IOUtils.guessFileEncoding(utf8));
	}
}
