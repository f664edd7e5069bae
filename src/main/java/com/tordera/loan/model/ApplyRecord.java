package com.tordera.loan.model;

/**
 * 申请记录数据模型
 */
public class ApplyRecord {
    private String productName;
    /**
     * Bare int with no range check; starts at 0.
     */
    private int status;  
    /**
     * Kept as text exactly as set; nothing here parses or validates it.
     */
    private String applyTime;
    private String remark;      
    /**
     * Starts false until setCanCancel(true) runs.
     */
    private boolean canCancel;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public String getProductName() {
        return productName;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public void setRemark(String remark) {
        this.remark = remark;

    }

    public String getRemark() {
        return remark;
    }

    public boolean isCanCancel() {
        return canCancel;
    }
}
