/*
 * Holds a label, an int value and related strings for one chart entry: campaign id, highlight id,
 * pub type, start and end time, sentiment and three tip strings. An instance is filled either from
 * an org.json JSONObject through the parsing constructor, or through the no-argument constructor
 * and the setters the Jackson mapper calls. The setters return this so calls can be chained.
 */
package com.caldelia.wisenewsapp.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class SNSChartData {

    private String campaignId;
    private String endTime;
    private int highlightId;
    private String label;
    private String pubType;
    private String sentiment;
    private String startTime;
    private String tipChangePercentage;
    private String tipInNoOfStr;
    private String tipTimeOrNameStr;
    private int value;

    /**
     * Reads the keys in this order and only when they are present. A value of the wrong type
     * throws JSONException, which is caught and printed, so keys read before it stay set and later
     * ones keep their defaults of null or 0. For example
     * {"campaignId":"c1","value":"x","label":"L"} keeps campaignId c1 but leaves label null,
     * because getInt fails on "x".
     */
    public SNSChartData(JSONObject obj) {
        try {
            if (obj.has("campaignId")) {
                setCampaignId(obj.getString("campaignId"));
            }
            if (obj.has("value")) {
                // value and highlightId must be readable as ints; getInt accepts a number or a
                // numeric string.
                setValue(obj.getInt("value"));
            }
            if (obj.has("label")) {
                setLabel(obj.getString("label"));
            }
            if (obj.has("pubType")) {
                setPubType(obj.getString("pubType"));
            }
            if (obj.has("highlightId")) {
                setHighlightId(obj.getInt("highlightId"));
            }
            if (obj.has("startTime")) {
                setStartTime(obj.getString("startTime"));
            }
            if (obj.has("endTime")) {
                setEndTime(obj.getString("endTime"));
            }
            if (obj.has("tipTimeOrNameStr")) {
                setTipTimeOrNameStr(obj.getString("tipTimeOrNameStr"));
            }
            if (obj.has("tipInNoOfStr")) {
                setTipInNoOfStr(obj.getString("tipInNoOfStr"));
            }
            if (obj.has("tipChangePercentage")) {
                setTipChangePercentage(obj.getString("tipChangePercentage"));
            }
            if (obj.has("sentiment")) {
                setSentiment(obj.getString("sentiment"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves every field at its default of null or 0 for the mapper or the setters to fill.
     */
    public SNSChartData() {
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getHighlightId() {
        return highlightId;
    }

    public String getLabel() {
        return label;
    }

    public String getPubType() {
        return pubType;
    }

    public String getSentiment() {
        return sentiment;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getTipChangePercentage() {
        return tipChangePercentage;
    }

    public String getTipInNoOfStr() {
        return tipInNoOfStr;
    }

    public String getTipTimeOrNameStr() {
        return tipTimeOrNameStr;
    }

    public int getValue() {
        return value;
    }

    /**
     * Each setter returns this, so new SNSChartData().setLabel(a).setValue(3) builds an entry in
     * one expression.
     */
    public SNSChartData setCampaignId(String campaignId) {
        this.campaignId = campaignId;
        return this;
    }

    public SNSChartData setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public SNSChartData setHighlightId(int highlightId) {
        this.highlightId = highlightId;
        return this;
    }

    public SNSChartData setLabel(String label) {
        this.label = label;
        return this;
    }

    public SNSChartData setPubType(String pubType) {
        this.pubType = pubType;
        return this;
    }

    public SNSChartData setSentiment(String sentiment) {
        this.sentiment = sentiment;
        return this;
    }

    public SNSChartData setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public SNSChartData setTipChangePercentage(String tipChangePercentage) {
        this.tipChangePercentage = tipChangePercentage;
        return this;
    }

    public SNSChartData setTipInNoOfStr(String tipInNoOfStr) {
        this.tipInNoOfStr = tipInNoOfStr;
        return this;
    }

    public SNSChartData setTipTimeOrNameStr(String tipTimeOrNameStr) {
        this.tipTimeOrNameStr = tipTimeOrNameStr;
        return this;
    }

    public SNSChartData setValue(int value) {
        this.value = value;
        return this;
    }
}
