/*
 * Pairs a config file the client holds with what is needed to decode it: the encrypt type code,
 * the encoded private key and a set of variable properties. It is a plain holder; the one-argument
 * constructor sets only the file and leaves the other fields null until their setters are called.
 */
package com.calvatro.cc.model.dto;

import java.io.File;
import java.util.Properties;

/**
 * 客户端得到的配置文件及其解密信息
 */
public class ClientFileDto {

    private File file;
    private String encryptType;
    private String prkEncrypt;
    private Properties varProperties;

    public ClientFileDto() {
    }

    public ClientFileDto(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getPrkEncrypt() {
        return prkEncrypt;
    }

    public void setPrkEncrypt(String prkEncrypt) {
        this.prkEncrypt = prkEncrypt;
    }

    public Properties getVarProperties() {
        return varProperties;
    }

    public void setVarProperties(Properties varProperties) {
        this.varProperties = varProperties;
    }
}
