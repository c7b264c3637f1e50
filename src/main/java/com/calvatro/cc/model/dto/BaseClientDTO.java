/*
 * Bean with the namespace code, environment code and module that OccConfigCriteriaClientDTO and
 * OccPublishVersionResultDTO extend, so each carries these three fields; all are null until set.
 */
package com.calvatro.cc.model.dto;

/**
 * 客户端请求的公共部分
 */
public class BaseClientDTO {

    private String nsCode;
    private String envCode;
    private String module;

    public String getNsCode() {
        return nsCode;
    }

    public void setNsCode(String nsCode) {
        this.nsCode = nsCode;
    }

    public String getEnvCode() {
        return envCode;
    }

    public void setEnvCode(String envCode) {
        this.envCode = envCode;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
