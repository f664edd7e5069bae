package com.tordera.loan.home.callback;

import com.tordera.loan.model.Statistics;

/**
 * 状态统计组件回调接口定义
 */
public interface StatusCallback {

    /**
     * Carries the statistics and, untyped, the today, history and future lists of new products.
     */
    void onStatisticsLoaded(Statistics statistics);

    void onTodayLoaded(Object result);

    void onHistoryLoaded(Object result);

    void onFutureLoaded(Object result);
}
