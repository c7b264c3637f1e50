/*
 * Reuses the reply's file lists and client fields for the request, adding searchType, which is 0
 * until set.
 */
package com.calvatro.cc.model.dto;

/**
 * retrieveVersion的请求,searchType 1 只取指定的文件
 */
public class OccPublishVersionDTO extends OccPublishVersionResultDTO {

    private int searchType;

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }
}
