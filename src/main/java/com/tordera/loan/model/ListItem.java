package com.tordera.loan.model;

/**
 * 列表项数据模型
 */
public class ListItem {
    private String title;         // 标题
    private String phone;      // 手机号
    /**
     * Starts at 0 and has no lower bound, so an unset quota reads the same as zero.
     */
    private int quota;            // 下款额度
    /**
     * Null until setLoan runs.
     */
    private LoanProduct loan;     // 关联的贷款产品

    public String getTitle() {
        return title;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }


    public void setLoan(LoanProduct loan) {
        this.loan = loan;
    }


    public void setPhone(String phone) {
        this.phone = phone;
    }


    public LoanProduct getLoan() {
        return loan;
    }


    public String getPhone() {
        return phone;
    }


    public int getQuota() {
        return quota;
    }

}
