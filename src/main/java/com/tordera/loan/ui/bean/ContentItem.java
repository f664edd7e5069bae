/*
 * Plain record of one list entry; the paged loaders collect these page by page.
 */
package com.tordera.loan.ui.bean;

public class ContentItem {
    public String id = null;
    public long timestamp = 0;
    public String name = null;
    public String brief = null;
    public String url = null;
    public String imageUrl = null;
}
