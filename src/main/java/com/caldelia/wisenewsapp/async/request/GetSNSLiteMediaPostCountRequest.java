/*
 * Holds the campaign ID, time range and time sign of a post-count request as strings. The setters
 * return this so calls can be chained. Unlike the chart request, it has no millisecond overloads,
 * so times are stored exactly as passed.
 */
package com.caldelia.wisenewsapp.async.request;

public class GetSNSLiteMediaPostCountRequest {

    private String campaignId;
    private String endTime;
    private String startTime;
    private String timeSign;

    public GetSNSLiteMediaPostCountRequest() {

    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeSign() {
        return timeSign;
    }

    /**
     * Each setter returns the same instance, so chained calls fill one object. Fields stay null
     * until set.
     */
    public GetSNSLiteMediaPostCountRequest setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public GetSNSLiteMediaPostCountRequest setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public GetSNSLiteMediaPostCountRequest setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public GetSNSLiteMediaPostCountRequest setTimeSign(String timeSign) {
        this.timeSign = timeSign;
        return this;
    }
}
