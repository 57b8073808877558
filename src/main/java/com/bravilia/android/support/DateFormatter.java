/*
 * Turns server timestamps, read as UTC in "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" form, into display
 * text in the device's time zone and locale: relative ages, reading durations, online status and
 * short dates. One shared instance is reached through getInstance. The methods keep no state and
 * build their SimpleDateFormat objects on every call, so no formatter is shared between calls. A
 * parse failure is caught and logged, and the method returns an empty string, or false from
 * isOnline.
 */
package com.bravilia.android.support;

import android.content.Context;

import com.bravilia.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * Created eagerly when the class loads; the private constructor below keeps it the only
     * instance.
     */
    private static final DateFormatter instance = new DateFormatter();

    public static DateFormatter getInstance() {
        return instance;
    }

    private DateFormatter() {
    }

    public String formatTimeAgo(String date, Context context) {
        String answer = "";
        // Locale.UK fixes the parse pattern to ASCII digits whatever the device locale, while the
        // output formatter follows the device locale.
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy, HH:mm",
                Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        try {
            Date utcDate = dateParser.parse(date);
            // The age is truncated to whole minutes by integer division, so 119 seconds gives 1
            // minute.
            long nowInSeconds = (Calendar.getInstance().getTime().getTime() - utcDate.getTime()) / 1000;
            long nowInMinutes = nowInSeconds / 60;
            if (nowInMinutes < 24 * 60) {
                if (nowInMinutes < 1) {
                    answer = context.getString(R.string.getTimeReadLessThan1Min);
                } else {
                    // Example: an age of 90 minutes gives hours 1 and minutes 30, so the text is
                    // "1 <hour> 30 <minute>".
                    int hours = (int) Math.floor(nowInMinutes / 60);
                    int minutes = Math.round(nowInMinutes % 60);
                    if (hours > 0) {
                        answer = hours + " " + context.getString(R.string.getTimeReadHour) + " ";
                    }
                    if (minutes > 0) {
                        answer += minutes + " " + context.getString(R.string.getTimeReadMinute);
                    }
                }
            } else {
                // At 24 hours or more the exact local date and time are shown instead of a
                // relative age.
                answer = dateFormatter.format(utcDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return answer;
    }

    public String formatReadingTime(String minutesStr, Context context) {
        String answer = "";
        // Any failure, including a null or non-numeric string, is caught as a Throwable and gives
        // "". Example: "75.6" gives hours floor(1.26) = 1 and mins round(15.6) = 16; "60" gives "1
        // <hour> " and trim drops the trailing space.
        try {
            float minutes = Float.parseFloat(minutesStr);
            if (minutes < 1) {
                answer = context.getApplicationContext().getString(R.string.getTimeReadLessThan1Min);
            } else {
                int hours = (int) Math.floor(minutes / 60);
                int mins = Math.round(minutes % 60);
                if (hours > 0) {
                    answer = hours + " " + context.getApplicationContext().getString(R.string.getTimeReadHour) + " ";
                }
                if (mins > 0) {
                    answer += mins + " " + context.getApplicationContext().getString(R.string.getTimeReadMinute);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return answer.trim();
    }

    public String formatOnlineStatus(String date, Context context, String name) {
        String answer = "";
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy",
                Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        try {
            Date utcDate = dateParser.parse(date);
            long nowInSeconds = (Calendar.getInstance().getTime().getTime() - utcDate.getTime()) / 1000;
            long nowInMinutes = nowInSeconds / 60;
            if (nowInMinutes < 24 * 60) {
                // Within ten minutes the result is just "online", without the name.
                if (nowInMinutes <= 10) {
                    answer = "online";
                } else {
                    int hours = (int) Math.floor(nowInMinutes / 60);
                    int minutes = Math.round(nowInMinutes % 60);
                    if (hours > 0) {
                        answer = hours + " " + context.getString(R.string.getTimeReadHour) + " ";
                    }
                    if (minutes > 0) {
                        answer += minutes + " " + context.getString(R.string.getTimeReadMinute);
                    }
                    // Example: 130 minutes ago gives "<name> 2 <hour> 10 <minute> <back>".
                    answer = name + " " + answer + " " + context.getString(R.string.back);
                }
            } else {
                answer = name + " " + dateFormatter.format(utcDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Uses the same ten-minute threshold as formatOnlineStatus, so the two agree; keep them in
     * step if one changes.
     */
    public boolean isOnline(String date) {
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        boolean result = false;
        try {
            Date utcDate = dateParser.parse(date);
            long nowInSeconds = (Calendar.getInstance().getTime().getTime() - utcDate.getTime()) / 1000;
            long nowInMinutes = nowInSeconds / 60;
            if (nowInMinutes <= 10) {
                result = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String formatDateByPeriod(String date, String period) {
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy",
                Locale.getDefault());
        // A null period throws NullPointerException from the string switch; an unknown period
        // keeps the day pattern "dd.MM.yy".
        switch (period) {
            case "day":
                dateFormatter = new SimpleDateFormat(
                        "dd.MM.yy",
                        Locale.getDefault());
                break;
            case "month":
                dateFormatter = new SimpleDateFormat(
                        "MM.yyyy",
                        Locale.getDefault());
                break;
            case "year":
                dateFormatter = new SimpleDateFormat(
                        "yyyy",
                        Locale.getDefault());
                break;
        }
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String result = "";
        try {
            // Only the date part is parsed; DateFormat.parse(String) ignores any text after
            // "yyyy-MM-dd".
            Date utcDate = dateParser.parse(date);
            result = dateFormatter.format(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String formatShortDate(String date) {
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy",
                Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        String result = "";
        try {
            Date utcDate = dateParser.parse(date);
            result = dateFormatter.format(utcDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * No time zone is set, so the formatter uses the default zone; the Date is an instant, so no
     * conversion is needed.
     */
    public String formatDateTime(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy, HH:mm",
                Locale.getDefault());
        return dateFormatter.format(date);
    }

    public String formatTimeOrDate(String date) {
        SimpleDateFormat dateParser = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.UK);
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                "dd.MM.yy, HH:mm",
                Locale.getDefault());
        dateFormatter.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat timeFormatter;
        String result = "";
        try {
            Date utcDate = dateParser.parse(date);
            long nowInSeconds = (Calendar.getInstance().getTime().getTime() - utcDate.getTime()) / 1000;
            long nowInMinutes = nowInSeconds / 60;
            // Within 24 hours only the local "HH:mm" is shown; older timestamps also get the date.
            if (nowInMinutes < 24 * 60) {
                timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeFormatter.setTimeZone(TimeZone.getDefault());
                result = timeFormatter.format(utcDate);
            } else {
                result = dateFormatter.format(utcDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String formatTime(Date date) {
        SimpleDateFormat timeFormatter;
        timeFormatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return timeFormatter.format(date);
    }

    /**
     * Alias that returns the same relative-age text as formatTimeAgo.
     */
    public String format(String date, Context context) {
        return formatTimeAgo(date, context);
    }
}
