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
     * The icon URL, description and web URL start null and are stored as given, with no format
     * check.
     */
    private String iconUrl;        // 图标 URL
    private String description;      // 描述
    private String webUrl;

    /**
     * Starts false until setShown runs.
     */
    private boolean shown;

    // 贷款列表
    public List<LoanProduct> loanList = new ArrayList<>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }


    public void setShown(boolean shown) {
        this.shown = shown;
    }


    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getWebUrl() {
        return webUrl;
    }
    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

}
