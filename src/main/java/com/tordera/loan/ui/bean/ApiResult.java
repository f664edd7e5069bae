/*
 * Holds the code and message from a server reply; callers treat code "0" as success and otherwise
 * toast the message.
 */
package com.tordera.loan.ui.bean;

public class ApiResult {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String result) {
        this.code = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
