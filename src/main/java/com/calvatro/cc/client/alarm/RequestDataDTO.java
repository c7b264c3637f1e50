/*
 * Mutable bean carrying the content of a tamper alarm request: namespace and environment codes,
 * the host IP, the pool, an action, a time and a message. It has no logic of its own; each getter
 * returns what its setter stored, and every field stays null until set.
 */
package com.calvatro.cc.client.alarm;

/**
 * 篡改告警的请求内容
 */
public class RequestDataDTO {

    private String nsCode;
    private String envCode;
    private String ip;
    private String pool;
    private String action;
    private String time;
    private String msg;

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

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPool() {
        return pool;
    }

    public void setPool(String pool) {
        this.pool = pool;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The time is held as a plain string, so its format is whatever the caller sets; nothing here
     * parses or checks it.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
