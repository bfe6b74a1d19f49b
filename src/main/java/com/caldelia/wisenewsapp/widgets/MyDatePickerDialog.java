package com.caldelia.wisenewsapp.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * DatePickerDialog that keeps the title its caller set while the date is changed.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
    }
}
