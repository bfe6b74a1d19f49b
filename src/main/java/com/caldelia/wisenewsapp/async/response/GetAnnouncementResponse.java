/*
 * Adds a message string to the base response fields.
 */
package com.caldelia.wisenewsapp.async.response;

public class GetAnnouncementResponse extends BaseResponse {
    private String msg;

    public boolean isNotEnabled() {
        // True only for the exact code "50008", independent of isSuccess.
        return getReturnCode() != null && getReturnCode().equals("50008");
    }

    public String getMsg() {
        return msg;
    }

    public GetAnnouncementResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }
}
