/*
 * Adds six string fields, one per getter below, to the base response fields; each stays null until
 * its setter is called.
 */
package com.caldelia.wisenewsapp.async.response;

public class GetSNSLiteMediaPostCountResponse extends BaseResponse {
    /**
     * Values are kept as strings, so any numeric use needs parsing by the caller, and a missing
     * value is null rather than zero.
     */
    private String all;
    private String blog;
    private String facebook;
    private String forum;
    private String sinaweibo;
    private String wechat;

    public String getAll() {
        return all;
    }

    public String getBlog() {
        return blog;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getForum() {
        return forum;
    }

    public String getSinaweibo() {
        return sinaweibo;
    }

    public String getWechat() {
        return wechat;
    }

    /**
     * Each setter returns this, so calls can be chained when a response is filled in by hand.
     */
    public GetSNSLiteMediaPostCountResponse setAll(String all) {
        this.all = all;
        return this;
    }

    public GetSNSLiteMediaPostCountResponse setBlog(String blog) {
        this.blog = blog;
        return this;
    }

    public GetSNSLiteMediaPostCountResponse setFacebook(String facebook) {
        this.facebook = facebook;
        return this;
    }

    public GetSNSLiteMediaPostCountResponse setForum(String forum) {
        this.forum = forum;
        return this;
    }

    public GetSNSLiteMediaPostCountResponse setSinaweibo(String sinaweibo) {
        this.sinaweibo = sinaweibo;
        return this;
    }

    public GetSNSLiteMediaPostCountResponse setWechat(String wechat) {
        this.wechat = wechat;
        return this;
    }
}
