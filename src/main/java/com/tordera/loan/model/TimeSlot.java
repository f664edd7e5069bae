package com.tordera.loan.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间段数据模型
 */
public class TimeSlot implements Serializable {
    private int status;       // 状态
    private long timestamp;   // 时间戳（秒）

    /**
     * 获取时间文本（格式：HH:mm）
     * @return 时间文本
     */
    public String getTimeText() {
        // Seconds are scaled to milliseconds as a long: 90 gives 90000 ms, shown as 00:01 when the
        // default time zone is UTC.
        return new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(timestamp * 1000));
    }
    public void setStatus(int status) {
        this.status = status;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }



    public int getStatus() {
        return status;
    }


    public long getTimestamp() {
        return timestamp;
    }

}
