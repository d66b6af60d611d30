/*
 * Encrypts and decrypts strings with RSA and PKCS#1 v1.5 padding, carrying the ciphertext as
 * Base64 text. decrypt reverses encrypt when given the private key that matches the public key.
 */
package com.model;

import android.util.Base64;

import com.gardatix.RMRSAKey;

import java.security.Key;

import javax.crypto.Cipher;

public class SmsSign {

    public static String encrypt(String src, String publicKey) throws Exception {
        Key key = RMRSAKey.getPublicKey(publicKey);//获取公钥
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // A single doFinal call means the input must fit one RSA block: key bytes minus 11, so 117
        // bytes for a 1024-bit key.
        byte[] b = src.getBytes();
        byte[] b1 = cipher.doFinal(b); // 执行加密操作
        // Base64.DEFAULT inserts line breaks, and decode accepts them back.
        return new String(Base64.encode(b1,Base64.DEFAULT),"UTF-8");
    }

    public static String decrypt(String cryptograph, String privateKey) throws Exception{
        Key key = RMRSAKey.getPrivateKey(privateKey);//获取私钥
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] b1 = Base64.decode(cryptograph.getBytes(),Base64.DEFAULT);
        byte[] b = cipher.doFinal(b1);// 执行解密操作
        return new String(b);
    }

}
