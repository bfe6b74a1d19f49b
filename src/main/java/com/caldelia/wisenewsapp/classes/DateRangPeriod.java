/*
 * Stores the given string map as its information and starts unchecked.
 */
package com.caldelia.wisenewsapp.classes;

import java.util.Map;

public class DateRangPeriod extends Base {
    public DateRangPeriod(Map<String, String>info) {
        this.information = info;
        isChecked = false;
    }
}
