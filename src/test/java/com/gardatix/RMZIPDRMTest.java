/*
 * Round-trips a book folder through RMZIPDRM with a new RSA key pair. The folder is encrypted with
 * the private key into a DRM file, which is then decrypted with the public key into a folder named
 * after that file. The checks cover the file's fixed 20-byte ASCII header, the chapter page coming
 * out still encrypted by CipherUtils, the toc coming out plain, and the DRM file remaining.
 * BouncyCastle is put first before the test and removed after, so the provider change does not
 * reach other tests.
 */
package com.gardatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalratec.utils.CipherUtils;
import com.zalratec.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RMZIPDRMTest {

	private static final String PAGE = "<html><body><p>第一章</p></body></html>";
	private static final String TOC = "<ncx><navMap/></ncx>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void bouncyCastleFirst() {
		// Android's default "RSA" cipher is BouncyCastle's raw (no padding) one.
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
		// Removing it first avoids a duplicate registration; inserting at position 1 makes
		// BouncyCastle answer getInstance("RSA") ahead of the other providers.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
	}

	@After
	public void removeBouncyCastle() {
		Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
	}

	@Test
	public void bookFolderEncryptedThenDecrypted() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair pair = kpg.generateKeyPair();
		// Keys reach RMZIPDRM as Base64 of their standard encodings: PKCS#8 for the private key
		// and X.509 for the public one.
		String privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
		String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

		File bookFolder = tmp.newFolder("src");
		ZipOutputStream epub = new ZipOutputStream(new FileOutputStream(new File(bookFolder, "book.epub")));
		epub.putNextEntry(new ZipEntry("OEBPS/Text/ch1.xhtml"));
		epub.write(PAGE.getBytes(StandardCharsets.UTF_8));
		epub.putNextEntry(new ZipEntry("OEBPS/toc.ncx"));
		epub.write(TOC.getBytes(StandardCharsets.UTF_8));
		epub.close();

		File shelf = tmp.newFolder("shelf");
		// The output name 123.epub sets the folder 123 that decrypt unpacks into under shelf.
		File drm = new File(shelf, "123.epub");
		assertTrue(RMZIPDRM.encrypt(bookFolder.getPath(), drm.getPath(), privateKey));
		byte[] head = new byte[20];
		FileInputStream in = new FileInputStream(drm);
		in.read(head);
		in.close();
		assertEquals(" RMKJDRM000000000128", new String(head, StandardCharsets.US_ASCII));

		RMZIPDRM.decrypt(drm.getPath(), shelf.getPath(), publicKey);

		File page = new File(shelf, "123/OEBPS/Text/ch1.xhtml");
		// The xhtml page stays encrypted and must go through CipherUtils to be read, while toc.ncx
		// comes out as plain text.
		assertTrue(CipherUtils.isEncrypt(page));
		assertEquals(PAGE, IOUtils.toString(CipherUtils.decrypInputStream(new FileInputStream(page)), "UTF-8"));
		assertEquals(TOC, new String(Files.readAllBytes(new File(shelf, "123/OEBPS/toc.ncx").toPath()),
				StandardCharsets.UTF_8));
		assertTrue(drm.isFile());
	}
}
