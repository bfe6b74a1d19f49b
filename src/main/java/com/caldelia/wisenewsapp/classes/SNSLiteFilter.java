/*
 * Holds a time filter as a currentTimeSign string plus from and to instants in epoch milliseconds,
 * with setters that chain.
 */
package com.caldelia.wisenewsapp.classes;

import java.io.Serializable;
import java.util.Calendar;

public class SNSLiteFilter implements Serializable {

    private String currentTimeSign;
    private long fromDate;
    private long toDate;

    /**
     * Starts with currentTimeSign "1" and both bounds at construction time. Each bound is read
     * from its own Calendar, so toDate may be a few milliseconds later than fromDate.
     */
    public SNSLiteFilter() {
        this.currentTimeSign = "1";
        this.fromDate = Calendar.getInstance().getTimeInMillis();
        this.toDate = Calendar.getInstance().getTimeInMillis();
    }

    public String getCurrentTimeSign() {
        return currentTimeSign;
    }

    public long getFromDate() {
        return fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public SNSLiteFilter setCurrentTimeSign(String currentTimeSign) {
        this.currentTimeSign = currentTimeSign;
        return this;
    }

    public SNSLiteFilter setFromDate(long fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public SNSLiteFilter setToDate(long toDate) {
        this.toDate = toDate;
        return this;
    }
}
