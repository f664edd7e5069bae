/*
 * Carries two strings, a mail address and a wechat id, each null until its setter runs and stored
 * without any format check.
 */
package com.tordera.loan.model;

/**
 * 联系人数据模型
 */
public class Contact {
    private String mail;      // 商务邮箱
    private String wechat;     // 商务微信

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }
}
