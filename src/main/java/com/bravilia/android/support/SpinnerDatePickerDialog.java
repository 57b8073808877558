/*
 * Opens the platform date picker dialog in the Holo light dialog theme. The date is chosen by
 * scrolling its day, month and year fields.
 */
package com.bravilia.android.support;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A date picker dialog with spinners instead of a calendar.
 */
public class SpinnerDatePickerDialog extends DatePickerDialog {

    public SpinnerDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, dayOfMonth);
        getDatePicker().setCalendarViewShown(false);
        getDatePicker().setSpinnersShown(true);
    }
}
