/*
 * Maps the encrypt type codes "1" and "2" to DSA and RSA, each with the name of its implementation
 * class.
 */
package com.calvatro.cc.model.encrypt;

/**
 * 加密方式的编码与其实现类名
 */
public enum EncryptType {

    DSA("1", "DSAEncryptImpl"),
    RSA("2", "RSAEncryptImpl");

    private final String code;
    private final String implName;

    EncryptType(String code, String implName) {
        this.code = code;
        this.implName = implName;
    }

    /**
     * Linear scan over the constants; a null or unknown code throws IllegalArgumentException
     * rather than returning null.
     */
    public static EncryptType getImpl(String code) {
        for(EncryptType type : values()) {
            if(type.code.equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown encryptType: " + code);
    }

    public String getImplName() {
        return implName;
    }
}
