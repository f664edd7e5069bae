/*
 * Receives an HttpRequestTask result: either the whole reply text, or an error code with its
 * message.
 */
package com.tordera.loan.net2;

public interface ResponseCallback {

    void onSuccess(String response);

    void onError(int resultCode, String data);
}
