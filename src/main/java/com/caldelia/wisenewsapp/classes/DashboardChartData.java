/*
 * Holds one dashboard chart: string identifiers and labels, plus the chart's points as a list of
 * maps from key to arbitrary value. Only chartData is initialised, to an empty list, so the String
 * fields stay null until their setters run.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DashboardChartData {
    private String articleNum;
    private String chartId;
    private String chartName;
    private String chartType;
    private String dateRange;
    /**
     * Each map is one entry whose values are typed as Object, so readers must cast each value to
     * its actual type before using it.
     */
    private List< Map< String, Object > > chartData;

    public DashboardChartData() {
        chartData = new ArrayList<>();
    }

    public String getArticleNum() {
        return articleNum;
    }

    public List< Map< String, Object > > getChartData() {
        return chartData;
    }

    public String getChartId() {
        return chartId;
    }

    public String getChartName() {
        return chartName;
    }

    public String getChartType() {
        return chartType;
    }

    public String getDateRange() {
        return dateRange;
    }

    public void setArticleNum(String articleNum) {
        this.articleNum = articleNum;
    }

    public void setChartData(List< Map< String, Object > > chartData) {
        this.chartData = chartData;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public void setChartName(String chartName) {
        this.chartName = chartName;
    }

    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    public void setDateRange(String dateRange) {
        this.dateRange = dateRange;
    }
}
