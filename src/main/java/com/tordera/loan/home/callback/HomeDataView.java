package com.tordera.loan.home.callback;

import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.UserInfo;
import com.tordera.loan.model.Contact;
import com.tordera.loan.model.ListItem;
import com.tordera.loan.model.LoanProduct;

import java.util.List;

/**
 * 首页相关组件更新回调接口定义
 */
public interface HomeDataView {

    /**
     * One callback per home screen section. The two int callbacks carry counts instead of lists.
     */
    void onSliderLoaded(List<ListItem> sliders);

    void onDetailLoaded(Contact detail);

    void onBannersLoaded(List<BannerItem> banners);

    void onCountLoaded(int total);

    void onGridLoaded(List<LoanProduct> grids);

    void onBadgeCountLoaded(int applyCount);

    void onPreviewLoaded(List<LoanProduct> products);

    void onCategoriesLoaded(List<UserInfo> categories);
}
