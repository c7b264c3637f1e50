/*
 * Reply holding two lists of file attributes, the default-version files and the specified-version
 * files, on top of the inherited namespace, environment and module; either list is null until set.
 */
package com.calvatro.cc.model.dto;

import java.util.List;

/**
 * retrieveVersion的应答:默认版本与指定版本的文件
 */
public class OccPublishVersionResultDTO extends BaseClientDTO {

    private List<FileAttributesDTO> defaultUri;
    private List<FileAttributesDTO> appointUri;

    public List<FileAttributesDTO> getDefaultUri() {
        return defaultUri;
    }

    public void setDefaultUri(List<FileAttributesDTO> defaultUri) {
        this.defaultUri = defaultUri;
    }

    public List<FileAttributesDTO> getAppointUri() {
        return appointUri;
    }

    public void setAppointUri(List<FileAttributesDTO> appointUri) {
        this.appointUri = appointUri;
    }
}
