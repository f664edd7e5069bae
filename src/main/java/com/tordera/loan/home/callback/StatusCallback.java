package com.tordera.loan.home.callback;

import com.tordera.loan.model.Statistics;

/**
 * 状态统计组件回调接口定义
 */
public interface StatusCallback {

    /**
     * Carries statistics plus untyped success, failure and completion results.
     */
    void onStatusLoaded(Statistics statistics);

    void onSuccess(Object result);

    void onFailure(Object result);

    void onComplete(Object result);
}
