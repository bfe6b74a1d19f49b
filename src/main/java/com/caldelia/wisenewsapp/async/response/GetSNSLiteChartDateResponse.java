/*
 * Adds chart data grouped by string key, each key holding a list of SNSChartData, plus a chart
 * type id, to the base response fields.
 */
package com.caldelia.wisenewsapp.async.response;

import com.caldelia.wisenewsapp.classes.SNSChartData;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GetSNSLiteChartDateResponse extends BaseResponse{
    /**
     * Stays null when the JSON has no chartData field or it is not an object; the LinkedHashMap
     * keeps keys in insertion order.
     */
    private LinkedHashMap<String, ArrayList<SNSChartData>> chartData;
    private String chartTypeId;

    public LinkedHashMap<String, ArrayList<SNSChartData>> getChartData() {
        return chartData;
    }

    public String getChartTypeId() {
        return chartTypeId;
    }

    public GetSNSLiteChartDateResponse setChartData(LinkedHashMap<String, ArrayList<SNSChartData>> chartData) {
        this.chartData = chartData;
        return this;
    }

    public GetSNSLiteChartDateResponse setChartTypeId(String chartTypeId) {
        this.chartTypeId = chartTypeId;
        return this;
    }
}
