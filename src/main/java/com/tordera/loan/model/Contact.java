package com.tordera.loan.model;

/**
 * 联系人数据模型
 */
public class Contact {
    /**
     * Both fields start null; no constructor fills them, so set each before reading.
     */
    private String name;      // 姓名
    private String phone;     // 电话

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
