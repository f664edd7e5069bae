package com.tordera.loan.home.callback;

/**
 * fragment标识接口定义
 */
public interface FragmentMarker {
}
