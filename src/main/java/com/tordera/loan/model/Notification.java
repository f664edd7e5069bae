package com.tordera.loan.model;

public class Notification {

    private String title;  // 通知标题
    /**
     * Starts at 0 until setTime runs; no unit is enforced here.
     */
    private long time;     // 通知时间

    // Getter 方法
    public String getTitle() {
        return title;
    }

    // Setter 方法
    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

}
