/*
 * Runs a JCA "RSA" Cipher over a whole byte array, taking the key either as a Key or as a string
 * that RMRSAKey turns into one. The String overloads only resolve the key and hand off to the Key
 * overloads. RMZIPDRM calls encrypt with a private key when packing and decrypt with a public key
 * when unpacking.
 */
package com.gardatix;

import java.security.Key;

import javax.crypto.Cipher;

public class RMRSAHelper {

	public static byte[] encrypt(byte[] bytesToEncrypt,String privateKeyString) throws Exception{
		Key key = RMRSAKey.getPrivateKey(privateKeyString);
		return encrypt(bytesToEncrypt, key);
		
	}
	public static byte[] encrypt(byte[] bytesToEncrypt, Key privateKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);
		byte[] enBytes = null;
		// doFinal handles the array as a single RSA block, so the input must fit in one block for
		// the key size; RMZIPDRM passes 64 bytes.
		enBytes = cipher.doFinal(bytesToEncrypt);
		return enBytes;
	}
	public static byte[] decrypt(byte[] bytesToDecrypt, Key publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] enBytes = null;
		enBytes = cipher.doFinal(bytesToDecrypt);
		return enBytes;
	}
	public static byte[] decrypt(byte[] bytesToDecrypt,String publicKeyString) throws Exception{
			Key key = RMRSAKey.getPublicKey(publicKeyString);
			
			return decrypt(bytesToDecrypt, key);
	}
}
