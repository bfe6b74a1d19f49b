/*
 * Collects the parameters of a chart-data request as strings, with setters that return this so
 * calls can be chained. Start and end times can be given as text or as epoch milliseconds. The
 * millisecond overloads format the value as a yyyy-MM-dd date and store it through the String
 * setters, so both paths fill the same field. All fields stay null until set.
 */
package com.caldelia.wisenewsapp.async.request;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetSNSLiteChartDataRequest {

    private String campaignId;
    private String chartTypeId;
    private String endTime;
    private String groupByType;
    private String groupId;
    private String inNoOfType;
    private String mobileToken;
    private String startTime;
    private String timeSign;
    /**
     * Only the long overloads use this pattern, and it keeps the date and drops the time of day.
     */
    private final String outputDateFormat = "yyyy-MM-dd";

    public GetSNSLiteChartDataRequest() {

    }

    public GetSNSLiteChartDataRequest setStartTime(long milliSec) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe to share.
        // It uses the default time zone, so 0L gives "1970-01-01" in UTC but "1969-12-31" in zones
        // west of UTC.
        SimpleDateFormat format = new SimpleDateFormat(outputDateFormat);
        String formattedDate = format.format(new Date(milliSec));
        // Delegating to the String overload keeps a single place where startTime is assigned.
        return setStartTime(formattedDate);
    }

    public GetSNSLiteChartDataRequest setEndTime(long milliSec) {
        // Works the same way as setStartTime(long): a value such as 86400000L formats to
        // "1970-01-02" under UTC, then goes to setEndTime(String).
        SimpleDateFormat format = new SimpleDateFormat(outputDateFormat);
        String formattedDate = format.format(new Date(milliSec));
        return setEndTime(formattedDate);
    }


    public String getCampaignId() {
        return campaignId;
    }

    public String getChartTypeId() {
        return chartTypeId;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getGroupByType() {
        return groupByType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getInNoOfType() {
        return inNoOfType;
    }

    public String getMobileToken() {
        return mobileToken;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTimeSign() {
        return timeSign;
    }

    /**
     * Returning this allows chains such as new
     * GetSNSLiteChartDataRequest().setCampaignId(id).setStartTime(ms).setEndTime(ms).
     */
    public GetSNSLiteChartDataRequest setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public GetSNSLiteChartDataRequest setChartTypeId(String chartTypeId) {
        this.chartTypeId = chartTypeId;
        return this;
    }

    public GetSNSLiteChartDataRequest setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public GetSNSLiteChartDataRequest setGroupByType(String groupByType) {
        this.groupByType = groupByType;
        return this;
    }

    public GetSNSLiteChartDataRequest setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public GetSNSLiteChartDataRequest setInNoOfType(String inNoOfType) {
        this.inNoOfType = inNoOfType;
        return this;
    }

    public GetSNSLiteChartDataRequest setMobileToken(String mobileToken) {
        this.mobileToken = mobileToken;
        return this;
    }

    public GetSNSLiteChartDataRequest setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public GetSNSLiteChartDataRequest setTimeSign(String timeSign) {
        this.timeSign = timeSign;
        return this;
    }
}
