package com.tordera.loan.ui.bean;

/**
 * Plain holder for one list entry; every field starts null or zero.
 */
public class ContentItem {
    public String title = null;
    public long timestamp = 0;
    public String content = null;
    public String author = null;
    public String imageUrl = null;
    public String link = null;
}
