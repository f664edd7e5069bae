/*
 * Empty marker interface; it declares no methods, so it only tags types.
 */
package com.tordera.loan.home.callback;

public interface BaseMarker {
}
