package com.tordera.loan.model;

/**
 * 列表项数据模型
 */
public class ListItem {
    private String title;         // 标题
    private String subtitle;      // 副标题
    /**
     * Starts at 0 and has no lower bound, so an unset count reads the same as zero.
     */
    private int count;            // 计数
    /**
     * Null until setLoan runs.
     */
    private LoanProduct loan;     // 关联的贷款产品

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }


    public void setLoan(LoanProduct loan) {
        this.loan = loan;
    }


    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }


    public LoanProduct getLoan() {
        return loan;
    }


    public String getSubtitle() {
        return subtitle;
    }


    public int getCount() {
        return count;
    }

}
