/*
 * Holds the parameters of a post-list request as strings, including media type and page number,
 * with setters that return this for chaining. Dates are stored exactly as passed in, and no setter
 * formats them.
 */
package com.caldelia.wisenewsapp.async.request;

public class GetSNSLitePostListRequest {

    private String campaignId;
    private String endTime;
    private String mediaType;
    private String pageNum;
    private String startTime;
    private String timeSign;
    /**
     * This pattern is only exposed through getOutputDateFormat. Callers that build start and end
     * times can use it to match yyyy-MM-dd text such as "2020-01-31".
     */
    private final String outputDateFormat = "yyyy-MM-dd";

    public GetSNSLitePostListRequest() {

    }

        /*
    ---------------- getter ----------------
     */

    public String getCampaignId() {
        return campaignId;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getOutputDateFormat() {
        return outputDateFormat;
    }

    public String getPageNum() {
        return pageNum;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeSign() {
        return timeSign;
    }


    /*
    ---------------- setter ----------------
     */

    public GetSNSLitePostListRequest setCampaignId(String campaignId) {
        // Returning this lets one expression set all fields, for example
        // setCampaignId(id).setMediaType(type).setPageNum("1").
        this.campaignId = campaignId;
        return this;
    }

    public GetSNSLitePostListRequest setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public GetSNSLitePostListRequest setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    /**
     * The page number is kept as text, so callers convert any numeric page to a String before
     * setting it.
     */
    public GetSNSLitePostListRequest setPageNum(String pageNum) {
        this.pageNum = pageNum;
        return this;
    }

    public GetSNSLitePostListRequest setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public GetSNSLitePostListRequest setTimeSign(String timeSign) {
        this.timeSign = timeSign;
        return this;
    }
}
