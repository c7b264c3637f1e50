/*
 * Converts a string to and from Base64 of its UTF-8 bytes, passing null through as null;
 * getFromBase64 throws IllegalArgumentException on input that is not valid Base64.
 */
package com.calvatro.cc.model.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 私钥在客户端存放时的编码
 */
public class DecodePrkEncrypt {

    public static String getBase64(String str) {
        return str == null ? null : Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
    }

    public static String getFromBase64(String str) {
        return str == null ? null : new String(Base64.getDecoder().decode(str), StandardCharsets.UTF_8);
    }
}
