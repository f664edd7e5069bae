/*
 * Pairs a product id string with a long time value; they start as null and 0 and are set with no
 * checks.
 */
package com.tordera.loan.model;

public class Notification {

    private String productId;  // 产品 id
    private long time;     // 通知时间

    // Getter 方法
    public String getProductId() {
        return productId;
    }

    // Setter 方法
    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

}
