/*
 * Holds the outcome of one download: the local file that was written, the server reply's metadata
 * and encryption fields, the raw and decoded content, and the variable Properties. Only the file,
 * the encryption type and key, and the variables can be read back.
 */
package com.calvatro.cc.model.dto;

import java.io.File;
import java.util.Properties;

/**
 * 下载结果:写到本地的文件及服务端返回的内容
 */
public class OccConfigDownloadDTO {

    private File proFile;
    private Integer isEncrypt;
    private String encryptType;
    private String prkEncrypt;
    private String groupPath;
    private String fileName;
    private Integer fileVersion;
    private String fileContent;
    private String deCodeContent;
    private Properties varProperties;

    /**
     * Sets only the file. Every other field stays null, so getEncryptType, getPrkEncrypt and
     * getVarProperties return null on an object built this way.
     */
    public OccConfigDownloadDTO(File proFile) {
        this.proFile = proFile;
    }

    /**
     * Stores the arguments as given. The Properties reference is shared with the caller, not
     * copied.
     */
    public OccConfigDownloadDTO(File proFile, Integer isEncrypt, String encryptType, String prkEncrypt, String groupPath,
                                String fileName, Integer fileVersion, String fileContent, String deCodeContent,
                                Properties varProperties) {
        this.proFile = proFile;
        this.isEncrypt = isEncrypt;
        this.encryptType = encryptType;
        this.prkEncrypt = prkEncrypt;
        this.groupPath = groupPath;
        this.fileName = fileName;
        this.fileVersion = fileVersion;
        this.fileContent = fileContent;
        this.deCodeContent = deCodeContent;
        this.varProperties = varProperties;
    }

    public File getProFile() {
        return proFile;
    }

    public String getEncryptType() {
        return encryptType;
    }

    public String getPrkEncrypt() {
        return prkEncrypt;
    }

    public Properties getVarProperties() {
        return varProperties;
    }
}
