package com.tordera.loan.model;

/**
 * Pairs a banner image URL with its loan product; both start null until set.
 */
public class BannerItem {

    private String imageUrl;         // 图片 URL
    private LoanProduct loan;     // 关联的贷款产品

    public String getImageUrl() {
        return imageUrl;
    }

    public void setLoan(LoanProduct loan) {
        this.loan = loan;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public LoanProduct getLoan() {
        return loan;
    }
}
