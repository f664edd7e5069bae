package com.tordera.loan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.loan.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable product model; only the fields written in writeToParcel survive a parcel round trip,
 * the rest come back at their defaults.
 */
public class LoanProduct implements Parcelable {

    // ==================== 基础信息 ====================
    private String productName;            // 产品名称
    private String productId;         // 唯一标识
    private String lender;           // 贷款机构
    private String provider;
    private String channel;          // 渠道
    private String categoryName;         // 分类名称
    private String summary;          // 摘要
    private String description;          // 描述
    private String subtitle;      // 副标题


    // ==================== 金额信息 ====================
    private int limit;              // 限额
    private String amountText;           // 金额范围文本
    /**
     * No check keeps minAmount at or below maxAmount; both start at 0.
     */
    private int minAmount;               // 最小金额
    private int maxAmount;               // 最大金额

    // ==================== 贷款条件 ====================
    private DownloadTask terms;
    private int term;               // 贷款期限
    private String requirement;               // 申请条件要求
    private String loanType;
    private int status;              // 状态
    private int score;               // 评分

    // ==================== 利率信息 ====================
    private float interestRate;
    // ==================== 标签与特性 ====================
    private List<String> tags = new ArrayList<>();              // 标签列表
    /**
     * tags and features start as empty lists, and their getters return the live list, not a copy.
     */
    private List<String> features = new ArrayList<>();          // 特性列表

    // ==================== 链接与排序 ====================
    private String link;             // 申请链接
    private int rank;                // 排名

    // ==================== 其他 ====================
    private String detailUrl;        // 产品详情页 URL
    private String logoUrl;          // Logo URL

    // ==================== UI 相关字段（显示用） ====================
    private String tag;        // 产品标签
    private int progress;        // 申请进度

    // ==================== 时间字段 ====================
    private long createdTime;        // 创建时间
    // ==================== UI 相关字段（显示用） ====================
    private boolean recommended;         // 是否推荐
    /**
     * View references live on the model but are never parcelled, so they are null on any copy made
     * from a Parcel.
     */
    public TextView titleView;
    public TextView amountView;
    public ProgressBar progressBar;

    // ==================== 构造函数 ====================
    public LoanProduct() {
        // 默认构造函数
    }

    /**
     * Reads must follow writeToParcel exactly, in the same order and with the same types; adding,
     * removing or moving a field on one side only shifts every later read.
     */
    protected LoanProduct(Parcel in) {
        productId = in.readString();
        lender = in.readString();
        provider = in.readString();
        channel = in.readString();
        categoryName = in.readString();
        summary = in.readString();
        minAmount = in.readInt();
        maxAmount = in.readInt();
        loanType = in.readString();
        // Read as a float to match writeFloat; if the field type changes, both sides must change
        // together.
        interestRate = in.readFloat();
        term = in.readInt();
        limit = in.readInt();
        score = in.readInt();
        // Returns null if a null list was written, replacing the empty list the field started
        // with.
        tags = in.createStringArrayList();
        features = in.createStringArrayList();
        requirement = in.readString();
        link = in.readString();
        createdTime = in.readLong();
    }

    public String getProductName() {
        return productName;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public String getProductId() {
        return productId;
    }

    public void setInterestRate(float interestRate) {
        this.interestRate = interestRate;
    }

    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setTerms(DownloadTask terms) {
        this.terms = terms;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public String getLender() {
        return lender;
    }

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setLender(String lender) {
        this.lender = lender;
    }

    public String getProvider() {
        return provider;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public void setTerm(int term) {
        this.term = term;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLoanType(String loanType) {
        this.loanType = loanType;
    }

    public int getLimit() {
        return limit;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setAmountText(String amountText) {
        this.amountText = amountText;
    }

    public String getChannel() {
        return channel;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRequirement(String requirement) {
        this.requirement = requirement;
    }

    public float getInterestRate() {
        return interestRate;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public int getTerm() {
        return term;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getLoanType() {
        return loanType;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }
    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<String> getFeatures() {
        return features;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAmountText() {
        return amountText;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public int getStatus() {
        return status;
    }

    public String getRequirement() {
        return requirement;
    }

    public String getLink() {
        return link;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getRank() {
        return rank;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public DownloadTask getTerms () {
        return terms;
    }

    public int getProgress() {
        return progress;
    }

    public String getDescription() {
        return description;

    }

    public String getTag() {
        return tag;
    }
    /**
     * Writes productId first and createdTime last; productName, description, subtitle, amountText,
     * status, rank, detailUrl, logoUrl, tag, progress, recommended and terms are not written, so
     * they read back as null, 0 or false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(lender);
        dest.writeString(provider);
        dest.writeString(channel);
        dest.writeString(categoryName);
        dest.writeString(summary);
        dest.writeInt(minAmount);
        dest.writeInt(maxAmount);
        dest.writeString(loanType);
        dest.writeFloat(interestRate);
        dest.writeInt(term);
        dest.writeInt(limit);
        dest.writeInt(score);
        dest.writeStringList(tags);
        dest.writeStringList(features);
        dest.writeString(requirement);
        dest.writeString(link);
        dest.writeLong(createdTime);
    }
    /**
     * Android looks up this static CREATOR field by name to rebuild products from a Parcel, so it
     * must stay public static final.
     */
    public static final Creator<LoanProduct> CREATOR = new Creator<LoanProduct>() {
        @Override
        public LoanProduct createFromParcel(Parcel in) {
            return new LoanProduct(in);
        }

        @Override
        public LoanProduct[] newArray(int size) {
            // Gives a typed array for Parcel array reads; its elements start null.
            return new LoanProduct[size];
        }
    };

}
