package com.tordera.loan.model;

/**
 * Pairs a banner title with its loan product; both start null until set.
 */
public class BannerItem {

    private String title;         // 标题
    private LoanProduct loan;     // 关联的贷款产品

    public String getTitle() {
        return title;
    }

    public void setLoan(LoanProduct loan) {
        this.loan = loan;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LoanProduct getLoan() {
        return loan;
    }
}
