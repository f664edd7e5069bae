/*
 * Holds one loan product's display, amount, tag and download fields behind plain accessors, and
 * implements Parcelable so an instance can be written to a Parcel and rebuilt from it.
 * writeToParcel and the protected Parcel constructor must stay in step: the constructor reads back
 * exactly the fields that were written, in the same order. CREATOR routes Android's unparcelling
 * to that constructor. The class also carries a DownloadTask and public view references that are
 * not parcelled, so a rebuilt copy has none of them.
 */
package com.tordera.loan.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordera.loan.download.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class LoanProduct implements Parcelable {

    // ==================== 基础信息 ====================
    private String recordId;            // 申请记录 id
    private String productId;         // 唯一标识
    private String lender;           // 贷款机构
    private String iconUrl;
    private String channel;          // 渠道
    private String url;         // 产品页 URL
    private String summary;          // 摘要
    private String progressText;          // 下载进度文本
    private String apkSize;      // 安装包大小


    // ==================== 金额信息 ====================
    private int speed;              // 放款速度
    private String imageUrl;           // 图片 URL
    /**
     * Amounts are whole ints with no check that minAmount stays at or below maxAmount; both pass
     * through the parcel as ints.
     */
    private int maxAmount;               // 最大金额
    private int minAmount;               // 最小金额

    // ==================== 贷款条件 ====================
    private DownloadTask downloadTask;
    private int applyCount;               // 申请人数
    private String codes;
    private String examTime;
    private int fetchOrder;              // 获取顺序
    private int score;               // 评分

    // ==================== 利率信息 ====================
    private float interestRate;
    // ==================== 标签与特性 ====================
    private List<String> tags = new ArrayList<>();              // 标签列表
    /**
     * tags and tagColors start as empty lists, and their getters return the live list, not a copy.
     */
    private List<String> tagColors = new ArrayList<>();          // 标签颜色列表

    // ==================== 链接与排序 ====================
    private String putCode;
    private int downloadState;                // 下载状态

    // ==================== 其他 ====================
    private String detailUrl;        // 产品详情页 URL
    private String apkUrl;          // 安装包 URL

    // ==================== UI 相关字段（显示用） ====================
    private String packageName;        // 包名
    /**
     * Kept apart from progressText: setting one does not update the other, and neither is
     * parcelled.
     */
    private int progress;        // 申请进度

    // ==================== 时间字段 ====================
    private long browseTime;        // 浏览时间
    // ==================== UI 相关字段（显示用） ====================
    private boolean selected;         // 是否选中
    /**
     * These public view references are assigned from outside and never parcelled, so all three
     * start null on a rebuilt copy.
     */
    public TextView progressTextView;
    public TextView speedView;
    public ProgressBar progressBar;

    // ==================== 构造函数 ====================
    public LoanProduct() {
        // 默认构造函数
    }

    /**
     * Parcel values carry no field names, so this read order must match writeToParcel one for one.
     * Adding a field to only one of the two shifts every later read; for example, the float
     * interestRate would then be read from an int slot.
     */
    protected LoanProduct(Parcel in) {
        productId = in.readString();
        lender = in.readString();
        iconUrl = in.readString();
        channel = in.readString();
        url = in.readString();
        summary = in.readString();
        maxAmount = in.readInt();
        minAmount = in.readInt();
        examTime = in.readString();
        interestRate = in.readFloat();
        applyCount = in.readInt();
        speed = in.readInt();
        score = in.readInt();
        // createStringArrayList builds new lists that replace the empty ones from the field
        // initializers; a list written as null comes back as null.
        tags = in.createStringArrayList();
        tagColors = in.createStringArrayList();
        codes = in.readString();
        putCode = in.readString();
        // The final read matches the last writeLong; any field not read by this point keeps its
        // Java default.
        browseTime = in.readLong();
    }

    public String getRecordId() {
        return recordId;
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

    public void setMaxAmount(int maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setBrowseTime(long browseTime) {
        this.browseTime = browseTime;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getLender() {
        return lender;
    }

    public void setMinAmount(int minAmount) {
        this.minAmount = minAmount;
    }

    public void setLender(String lender) {
        this.lender = lender;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public void setApplyCount(int applyCount) {
        this.applyCount = applyCount;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public void setFetchOrder(int fetchOrder) {
        this.fetchOrder = fetchOrder;
    }

    public void setExamTime(String examTime) {
        this.examTime = examTime;
    }

    public int getSpeed() {
        return speed;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getChannel() {
        return channel;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCodes(String codes) {
        this.codes = codes;
    }

    public float getInterestRate() {
        return interestRate;
    }

    public void setPutCode(String putCode) {
        this.putCode = putCode;
    }

    public int getApplyCount() {
        return applyCount;
    }

    public void setApkSize(String apkSize) {
        this.apkSize = apkSize;
    }

    public String getUrl() {
        return url;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public String getExamTime() {
        return examTime;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
    }

    public List<String> getTags() {
        return tags;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public List<String> getTagColors() {
        return tagColors;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public int getFetchOrder() {
        return fetchOrder;
    }

    public String getCodes() {
        return codes;
    }

    public String getPutCode() {
        return putCode;
    }

    public long getBrowseTime() {
        return browseTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getApkSize() {
        return apkSize;
    }

    public int getDownloadState() {
        return downloadState;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressText() {
        return progressText;

    }

    public String getPackageName() {
        return packageName;
    }
    /**
     * Writes productId first and browseTime last; recordId, progressText, apkSize, imageUrl,
     * fetchOrder, downloadState, detailUrl, apkUrl, packageName, progress, selected and
     * downloadTask are not written, so they read back as null, 0 or false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(lender);
        dest.writeString(iconUrl);
        dest.writeString(channel);
        dest.writeString(url);
        dest.writeString(summary);
        dest.writeInt(maxAmount);
        dest.writeInt(minAmount);
        dest.writeString(examTime);
        dest.writeFloat(interestRate);
        dest.writeInt(applyCount);
        dest.writeInt(speed);
        dest.writeInt(score);
        // writeStringList writes the size followed by each string, which createStringArrayList in
        // the constructor reads back into a new list.
        dest.writeStringList(tags);
        dest.writeStringList(tagColors);
        dest.writeString(codes);
        dest.writeString(putCode);
        dest.writeLong(browseTime);
    }
    /**
     * Android looks up this public static field by the name CREATOR when unparcelling.
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of the
     * given size filled with null.
     */
    public static final Creator<LoanProduct> CREATOR = new Creator<LoanProduct>() {
        @Override
        public LoanProduct createFromParcel(Parcel in) {
            return new LoanProduct(in);
        }

        @Override
        public LoanProduct[] newArray(int size) {
            return new LoanProduct[size];
        }
    };

}
