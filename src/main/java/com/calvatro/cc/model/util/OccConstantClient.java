/*
 * Holds a shared marker string for secret variables.
 */
package com.calvatro.cc.model.util;

public class OccConstantClient {

    /** 秘密变量的第三段为此标记时,表示该变量未公开 */
    public static final String OOC_UNENCRYPTED = "OOC_UNENCRYPTED";
}
