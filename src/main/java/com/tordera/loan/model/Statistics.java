package com.tordera.loan.model;

/**
 * 统计数据模型
 */
public class Statistics {
    private int total;        // 总数
    /**
     * Both counts start at 0; nothing here keeps surplus at or below total.
     */
    private int surplus;     // 剩余数

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSurplus() {
        return surplus;
    }

    public void setSurplus(int surplus) {
        this.surplus = surplus;
    }
}
