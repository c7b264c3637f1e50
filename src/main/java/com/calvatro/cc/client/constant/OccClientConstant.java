/*
 * Shared client constants: the version string, search-type codes, a namespace code and the
 * directories where configuration copies live.
 */
package com.calvatro.cc.client.constant;

import java.io.File;

public class OccClientConstant {
    public static final String CLIENT_VERSION = "1.4.1";

    /**
     * Read once when the class loads. If the property is unset this is null, and new File(null,
     * child) then resolves each directory below relative to the working directory.
     */
    public static final String GLOBAL_CONFIG_PATH = System.getProperty("global.config.path");

    public final static String LOCAL_DIR = "local";

    public final static String SNAPSHOT_DIR = "snapshot";

    public final static String TEMP_DIR = "temp";

    public final static File LOCAL_FILE = new File(GLOBAL_CONFIG_PATH, LOCAL_DIR);
    public final static File SNAPSHOT_FILE = new File(GLOBAL_CONFIG_PATH, SNAPSHOT_DIR);

    /**
     * The JVM temp directory, used by the watchdog as the base for decoded copies.
     */
    public final static File DECODE_FILE = new File(System.getProperty("java.io.tmpdir"));

    public final static File TEMP_FILE = new File(GLOBAL_CONFIG_PATH, TEMP_DIR);

    public final static int SEARCH_TYPE_OR  = 0;
    public final static int SEARCH_TYPE_AND = 1;

    public final static String COMM_NS_CODE = "COMM_NS";


    public class CallMode {
        public final static String XML = "";
        public final static String API = ".api";
    }

}
