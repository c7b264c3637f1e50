/*
 * Finds an IEncrypt provider through ServiceLoader whose class name contains the implementation
 * name that EncryptType maps from the given string.
 */
package com.calvatro.cc.client.util;

import com.calvatro.cc.model.encrypt.EncryptType;
import com.calvatro.cc.model.encrypt.IEncrypt;

import java.util.ServiceLoader;

public class GetEncryptBean {

    /**
     * 调用SPI机制,拿到加密的对于的实现类
     * @param encryptType
     * @return
     */
    public static IEncrypt getIEncrypt( String encryptType) {
        ServiceLoader<IEncrypt> load = ServiceLoader.load(IEncrypt.class);
        IEncrypt iEncryptBean = null;
        for (IEncrypt iEncrypt : load) {
            // The loop never breaks, so if several providers match, the last one wins.
            if (iEncrypt.getClass().getName().contains(EncryptType.getImpl(encryptType).getImplName())){
                iEncryptBean = iEncrypt;
            }
        }
        // Null if no provider matched.
        return iEncryptBean;
    }
}
