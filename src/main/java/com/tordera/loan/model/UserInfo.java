package com.tordera.loan.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息数据模型
 */
public class UserInfo {
    // 基础信息
    private String name;      // 用户名
    /**
     * Phone, address and email start null and are stored as given, with no format check.
     */
    private String phone;        // 电话
    private String address;      // 地址
    private String email;

    /**
     * Starts false until setVerified runs.
     */
    private boolean verified;

    // 贷款列表
    public List<LoanProduct> loanList = new ArrayList<>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }


    public void setVerified(boolean verified) {
        this.verified = verified;
    }


    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

}
