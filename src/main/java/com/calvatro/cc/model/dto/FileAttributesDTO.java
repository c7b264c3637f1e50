/*
 * Describes one config file by its uri together with its versions, module, namespace and
 * encryption details. getGroupPath and getFileName split the uri at its last slash, matching the
 * groupPath and fileName fields of OccConfigCriteriaClientDTO. Version fields are Integer so they
 * can stay null, while the constructors take int and box it.
 */
package com.calvatro.cc.model.dto;

/**
 * 一个配置文件的uri、版本及加密信息,uri格式如:pool/dir/a.properties
 */
public class FileAttributesDTO {

    private String uri;
    private String module;
    private Integer fileVersion;
    private Integer publishVersion;
    private String nsCode;
    private Integer isEncrypt;
    private String encryptType;
    private String prkEncrypt;

    public FileAttributesDTO() {
    }

    public FileAttributesDTO(String uri) {
        this.uri = uri;
    }

    /**
     * The int arguments are autoboxed into the Integer fields, so unlike the setters these
     * constructors can never leave a version null.
     */
    public FileAttributesDTO(String uri, int fileVersion, int publishVersion) {
        this.uri = uri;
        this.fileVersion = fileVersion;
        this.publishVersion = publishVersion;
    }

    public FileAttributesDTO(String uri, int fileVersion, String nsCode) {
        this.uri = uri;
        this.fileVersion = fileVersion;
        this.nsCode = nsCode;
    }

    /** uri最后一个'/'之前的部分 */
    public String getGroupPath() {
        int index = uri.lastIndexOf('/');
        // For "pool/dir/a.properties" the last slash is at index 8, giving "pool/dir"; a uri with
        // no slash gives the empty string, and a null uri throws NullPointerException.
        return index < 0 ? "" : uri.substring(0, index);
    }

    /** uri最后一个'/'之后的部分 */
    public String getFileName() {
        // lastIndexOf returns -1 when there is no slash, so adding 1 starts at index 0 and the
        // whole uri comes back; "pool/dir/a.properties" gives "a.properties".
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Integer getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(Integer fileVersion) {
        this.fileVersion = fileVersion;
    }

    public Integer getPublishVersion() {
        return publishVersion;
    }

    public void setPublishVersion(Integer publishVersion) {
        this.publishVersion = publishVersion;
    }

    public String getNsCode() {
        return nsCode;
    }

    public void setNsCode(String nsCode) {
        this.nsCode = nsCode;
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
}
