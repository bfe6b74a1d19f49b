/*
 * Adds a message string and a URL string to the base response fields; the setters return this so
 * calls can be chained.
 */
package com.caldelia.wisenewsapp.async.response;

public class GetMaintenanceResponse extends BaseResponse {
    private String msg;
    private String url;

    public boolean isNotEnabled() {
        // Null-safe check for the exact code "50008".
        return getReturnCode() != null && getReturnCode().equals("50008");
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }

    public GetMaintenanceResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public GetMaintenanceResponse setUrl(String url) {
        this.url = url;
        return this;
    }
}
