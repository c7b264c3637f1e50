/*
 * Decrypts Base64 ciphertext with an RSA private key: getPrivateKey builds the key from a Base64
 * PKCS#8 string, and privateDecrypt uses that key to decrypt block by block and joins the plain
 * bytes as UTF-8 text.
 */
package com.calvatro.cc.model.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA私钥解密
 */
public class RSAUtils {

    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * @param key PKCS#8编码私钥的Base64
     */
    public static RSAPrivateKey getPrivateKey(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Invalid Base64 throws IllegalArgumentException here; bytes that are not a PKCS#8 RSA key
        // make generatePrivate throw InvalidKeySpecException.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key));
        return (RSAPrivateKey) KeyFactory.getInstance(RSA_ALGORITHM).generatePrivate(spec);
    }

    /**
     * 解密Base64的密文,按模长分段解密
     */
    public static String privateDecrypt(String data, RSAPrivateKey privateKey) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] bytes = Base64.getDecoder().decode(data);
            // Block size is the modulus length in bytes, rounded up: a 2048-bit key gives (2048 +
            // 7) / 8 = 256 bytes, the size of each ciphertext block.
            int blockSize = (privateKey.getModulus().bitLength() + 7) / 8;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for(int offset = 0; offset < bytes.length; offset += blockSize) {
                // Each doFinal decrypts one block and resets the cipher for the next one; Math.min
                // keeps the last chunk inside the array, and empty data skips the loop and yields
                // an empty string.
                out.write(cipher.doFinal(bytes, offset, Math.min(blockSize, bytes.length - offset)));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure, invalid Base64 included, is wrapped in an unchecked
            // IllegalStateException, so callers need not declare checked exceptions.
            throw new IllegalStateException("Failed to decrypt with the RSA private key", e);
        }
    }
}
