/*
 * A mutable bean for one getConfig reply. It is made of plain get/set pairs with no checks, so
 * every field starts as null and stays null until its setter is called. No code here keeps related
 * fields consistent with each other.
 */
package com.calvatro.cc.model.dto;

import java.util.Properties;

/**
 * getConfig的应答,fileContent为null表示服务端没有该文件
 */
public class OccConfigRecordClientDTO {

    private String groupPath;
    private String fileName;
    private Integer fileVersion;
    /**
     * Holds the raw content as sent. deCodeContent holds the decoded form in a separate field, and
     * nothing in this class keeps the two in step.
     */
    private String fileContent;
    private String deCodeContent;
    /**
     * Because this is an Integer, an unset flag is null and is distinct from any number. Callers
     * must handle null before unboxing or comparing with an int.
     */
    private Integer isEncrypt;
    private String encryptType;
    private String prkEncrypt;
    private Properties varProperties;

    public String getGroupPath() {
        return groupPath;
    }

    public void setGroupPath(String groupPath) {
        this.groupPath = groupPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(Integer fileVersion) {
        this.fileVersion = fileVersion;
    }

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getDeCodeContent() {
        return deCodeContent;
    }

    public void setDeCodeContent(String deCodeContent) {
        this.deCodeContent = deCodeContent;
    }

    public Integer getIsEncrypt() {
        return isEncrypt;
    }

    public void setIsEncrypt(Integer isEncrypt) {
        this.isEncrypt = isEncrypt;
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

    /**
     * Stores the reference as given, so later changes to the caller's Properties show through this
     * object.
     */
    public void setVarProperties(Properties varProperties) {
        this.varProperties = varProperties;
    }
}
