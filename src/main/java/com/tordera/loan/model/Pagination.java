/*
 * Holds paging numbers behind unchecked setters. page and total start at 0 while limit starts at
 * -1, so an unset limit reads differently from one set to zero.
 */
package com.tordera.loan.model;

/**
 * 分页数据模型
 */
public class Pagination {
    private int page;           // 当前页码
    private int total = 0;
    private int limit = -1;


    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getLimit() {
        return limit;
    }
    public void setLimit(int limit) {
        this.limit = limit;
    }
}
