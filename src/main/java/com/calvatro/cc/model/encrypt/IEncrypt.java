/*
 * One operation: turn encrypted content into plain text using the private key string.
 */
package com.calvatro.cc.model.encrypt;

/**
 * 加解密实现,由ServiceLoader按EncryptType加载
 */
public interface IEncrypt {

    String decodeContent(String content, String prkEncrypt);
}
