package com.tordera.loan.model;

/**
 * 统计数据模型
 */
public class Statistics {
    private int total;        // 总数
    /**
     * Both counts start at 0; nothing here keeps approved at or below total.
     */
    private int approved;     // 通过数

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getApproved() {
        return approved;
    }

    public void setApproved(int approved) {
        this.approved = approved;
    }
}
