/*
 * MD5 of a file's bytes, read fully into memory at once; read failures propagate to the caller.
 */
package com.calvatro.cc.client.util;

import java.io.File;
import java.nio.file.Files;

import org.springframework.util.DigestUtils;

public class MD5Util {

    /**
     * 文件内容的MD5,小写十六进制
     */
    public static String getMD5(File file) throws Exception {
        return DigestUtils.md5DigestAsHex(Files.readAllBytes(file.toPath()));
    }
}
