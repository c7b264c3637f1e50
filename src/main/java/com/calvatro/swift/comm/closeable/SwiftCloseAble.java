/*
 * Closes any number of resources in argument order; an IOException from one does not stop the
 * later ones, while a runtime exception from close still propagates.
 */
package com.calvatro.swift.comm.closeable;

import java.io.Closeable;
import java.io.IOException;

public class SwiftCloseAble {

    /**
     * 依次关闭资源,忽略null和关闭时的IOException
     */
    public static void close(Closeable... closeables) {
        if(closeables == null) {
            return;
        }
        for(Closeable closeable : closeables) {
            if(closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
