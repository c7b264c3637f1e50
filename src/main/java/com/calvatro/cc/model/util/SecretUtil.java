/*
 * Signs a string with HmacSHA256 over the UTF-8 bytes of data and key, returning 64 lowercase hex
 * characters; a null data or key throws NullPointerException.
 */
package com.calvatro.cc.model.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名
 */
public class SecretUtil {

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * data的HmacSHA256,小写十六进制
     */
    public static String hmac256(String data, String key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        byte[] bytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255 so -1 prints as "ff", and %02x pads 10
            // to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
