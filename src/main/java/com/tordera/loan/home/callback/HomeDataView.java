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
     * One callback per home screen section. The two int callbacks carry the seconds left and a
     * count instead of lists.
     */
    void onRadiosLoaded(List<ListItem> radios);

    void onContactLoaded(Contact contact);

    void onBannersLoaded(List<BannerItem> banners);

    void onCountDownLoaded(int leftTime);

    void onLoansLoaded(List<LoanProduct> loans);

    void onBadgeCountLoaded(int count);

    void onRecommendLoaded(List<LoanProduct> products);

    void onCategoriesLoaded(List<UserInfo> categories);
}
