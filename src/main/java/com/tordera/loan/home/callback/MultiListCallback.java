/*
 * Callback with three methods, one per list kind: banner items, loan product items, and category
 * lists typed as UserInfo.
 */
package com.tordera.loan.home.callback;

import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.UserInfo;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

/**
 * 组件可能需要更新的多种数据类型的回调接口定义
 */
public interface MultiListCallback {

    void onBannersReceived(List<BannerItem> banners);

    void onItemsReceived(List<LoanProduct> items);

    void onCategoriesReceived(List<UserInfo> categories);
}
