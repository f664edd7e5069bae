/*
 * Holds app update details: a version name, a numeric version code, a download URL, a description
 * text and a force flag. All are set and read through plain accessors with no checks.
 */
package com.tordera.loan.model;

/**
 * 申请记录数据模型
 */
public class ApplyRecord {
    private String versionName;
    /**
     * Starts at 0 until setVersionCode runs; nothing ties it to versionName.
     */
    private int versionCode;  
    private String downloadUrl;
    private String description;      
    /**
     * Starts false until setForce(true) runs.
     */
    private boolean force;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDescription(String description) {
        this.description = description;

    }

    public String getDescription() {
        return description;
    }

    public boolean isForce() {
        return force;
    }
}
