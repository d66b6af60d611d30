package com.gardatix;

import android.util.Base64;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA keys from their Base64 text: a public key as an X.509 SubjectPublicKeyInfo, a private key as
 * PKCS#8 (the encodings Java's Key.getEncoded() gives).
 */
public class RMRSAKey {

	public static Key getPublicKey(String key) throws Exception {
		byte[] bytes = Base64.decode(key, Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
	}

	public static Key getPrivateKey(String key) throws Exception {
		byte[] bytes = Base64.decode(key, Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
	}
}
