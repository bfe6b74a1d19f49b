/*
 * Holds the action and return code shared by every response type, with setters that return this
 * for chaining.
 */
package com.caldelia.wisenewsapp.async.response;

public class BaseResponse {
    private String action;
    private String returnCode;

    public boolean isSuccess() {
        // True only for the exact code string "50000"; a null code gives false.
        return returnCode != null && returnCode.equals("50000");
    }

    public String getAction() {
        return action;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public BaseResponse setAction(String action) {
        this.action = action;
        return this;
    }

    public BaseResponse setReturnCode(String returnCode) {
        this.returnCode = returnCode;
        return this;
    }

}
