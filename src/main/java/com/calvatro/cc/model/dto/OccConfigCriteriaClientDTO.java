/*
 * Request for one config file: the inherited namespace, environment and module, plus the file's
 * group path, name and versions. isComm is a primitive int, so an unset request reports 0, the
 * default case, while the Integer versions stay null until set.
 */
package com.calvatro.cc.model.dto;

/**
 * getConfig的请求;isComm 1 公共命名空间,-1 无pool,0 默认
 */
public class OccConfigCriteriaClientDTO extends BaseClientDTO {

    private String groupPath;
    private String fileName;
    private Integer fileVersion;
    private Integer publishVersion;
    private int isComm;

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

    public Integer getPublishVersion() {
        return publishVersion;
    }

    public void setPublishVersion(Integer publishVersion) {
        this.publishVersion = publishVersion;
    }

    public int getIsComm() {
        return isComm;
    }

    public void setIsComm(int isComm) {
        this.isComm = isComm;
    }
}
