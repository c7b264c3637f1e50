package com.calvatro.cc.client.util;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * 文件内容的MD5,小写十六进制
     */
    public static String getMD5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder sb = new StringBuilder();
        for(byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
