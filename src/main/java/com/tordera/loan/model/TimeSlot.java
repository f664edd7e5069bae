/*
 * A serializable pair of a product count and a timestamp in seconds, with a helper that formats
 * the timestamp as an hour-and-minute string.
 */
package com.tordera.loan.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间段数据模型
 */
public class TimeSlot implements Serializable {
    private int productCount;       // 产品数
    private long timestamp;   // 时间戳（秒）

    /**
     * 获取时间文本（格式：HH:mm）
     * @return 时间文本
     */
    public String getTimeText() {
        // Seconds are multiplied by 1000 to give Date its milliseconds, then formatted in the
        // default time zone; for example, 3600 gives "09:00" under UTC+8.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timestamp * 1000));
    }
    public void setProductCount(int productCount) {
        this.productCount = productCount;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }



    public int getProductCount() {
        return productCount;
    }


    public long getTimestamp() {
        return timestamp;
    }

}
