/*
 * Declares the two callbacks that report a parsed response as success or failure.
 */
package com.tordera.loan.net;

public interface ParseCallback {
    void onSuccess(String result);

    void onFailure(int respCode, String content);
}
