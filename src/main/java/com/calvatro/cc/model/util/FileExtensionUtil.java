/*
 * True only for a non-null name ending in ".properties", case-sensitive, so "a.PROPERTIES" is
 * false.
 */
package com.calvatro.cc.model.util;

public class FileExtensionUtil {

    private static final String PROPERTIES_EXTENSION = ".properties";

    public static boolean isPropFile(String fileName) {
        return fileName != null && fileName.endsWith(PROPERTIES_EXTENSION);
    }
}
