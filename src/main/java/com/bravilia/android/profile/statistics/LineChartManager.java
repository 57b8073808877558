/*
 * Wraps one LineChartView holding a single line of values with date labels. setData keeps the raw
 * labels, rewrites the displayed ones to weekday, month or year, and builds the chart, its axis
 * range and its click handlers. A tap on a point lazily builds a tooltip and reports that point's
 * raw label to OnPointSelectedListener; a tap elsewhere on the chart, or dismissTooltips, reports
 * null instead. show runs the entry animation and calls OnAnimationEndListener when it ends. The
 * order of calls is constructor, setData, then show, with release last.
 */
package com.bravilia.android.profile.statistics;

import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.ChartSet;
import com.db.chart.model.LineSet;
import com.db.chart.view.AxisController;
import com.db.chart.view.LineChartView;
import com.db.chart.view.Tooltip;
import com.db.chart.view.animation.Animation;
import com.bravilia.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.ChartAnimation;
import unnamed.DensityUtil;

public class LineChartManager {
    private String TAG = "My Chart";
    private LineChartView chartView;
    private Context context;
    private Tooltip tooltip;

    private OnAnimationEndListener listener;
    private OnPointSelectedListener pointSelectedListener;

    /**
     * labels holds the displayed text and originalLabels the raw input strings handed to the
     * selection listener. values is the caller's own array, stored without a copy.
     */
    private String[] labels;
    private String[] originalLabels;
    private float[] values;

    /**
     * Each formatter is created on first use. parseFormat, with the pattern yyyy-MM-dd, is shared
     * by all three format methods.
     */
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat yearFormat;
    private SimpleDateFormat parseFormat;

    private int barColor = 0xFFF1F5FE;
    private int gridColor = 0xFF4BB3D1;
    private int labelColor = 0xFFBCC3CE;

    /**
     * The timeFormat keys that setData recognises; any other key leaves the labels unchanged.
     */
    public final static String DAY = "day";
    public final static String MONTH = "month";
    public final static String YEAR = "year";

    /**
     * The view must be a LineChartView or the cast throws ClassCastException. The context is taken
     * from the view and is later used for the tooltip.
     */
    public LineChartManager(View chartView, OnAnimationEndListener listener, OnPointSelectedListener pointSelectedListener){
        this.chartView = (LineChartView) chartView;
        this.listener = listener;
        this.pointSelectedListener = pointSelectedListener;
        this.context = chartView.getContext();
        Log.d(TAG, "Constructor");
    }

    /**
     * pointSelectedListener stays null with this constructor; every use checks for null, so point
     * selections are simply not reported.
     */
    public LineChartManager(View chartView, OnAnimationEndListener listener){
        this.chartView = (LineChartView) chartView;
        this.listener = listener;
        this.context = chartView.getContext();
        Log.d(TAG, "Constructor");
    }

    /**
     * EEE gives the abbreviated weekday name in the default locale. parse reads from the start of
     * the string, so trailing text after the date is ignored. Text that doesn't match is returned
     * unchanged.
     */
    private String formatDay(String date){
        if(dayFormat == null) dayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        if(parseFormat == null) parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return dayFormat.format(parseFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * MM gives the two-digit month number, not a month name.
     */
    private String formatMonth(String date){
        if(monthFormat == null) monthFormat = new SimpleDateFormat("MM", Locale.getDefault());
        if(parseFormat == null) parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return monthFormat.format(parseFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    private String formatYear(String date){
        if(yearFormat == null) yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        if(parseFormat == null) parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return yearFormat.format(parseFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Requires labels and values from setData. The click handler indexes originalLabels, labels
     * and values with the same entryIndex, so all three must be the same length.
     */
    private void buildChart() {
        ArrayList<ChartSet> lineSet = new ArrayList<>();

        LineSet line = new LineSet(labels, values);

        line.setColor(barColor)
                .setSmooth(false).setDotsRadius((int)DensityUtil.dpToPx(5F))
                .setThickness((int)DensityUtil.dpToPx(2f))
                .setDotsColor(gridColor);

        lineSet.add(line);

        chartView.reset();
        chartView.addData(lineSet);

        chartView.setXAxis(false);
        chartView.setYAxis(false);
        chartView.setFontSize((int)DensityUtil.dpToPx(12f));
        chartView.setAxisLabelsSpacing((int)DensityUtil.dpToPx(25f));
        chartView.setLabelsColor(labelColor);
        chartView.setXLabels(AxisController.LabelPosition.OUTSIDE);
        chartView.setYLabels(AxisController.LabelPosition.OUTSIDE);
        float min = Integer.MAX_VALUE;
        float max = Integer.MIN_VALUE;
        for(float f : values){
            if(f < min) min = f;
            if(f > max) max = f;
        }
        // A flat line is given a range of 10. For example, all values 50 gives max 60 and step 5,
        // so the arguments are 50, 65 and 5.
        if(min==max) max+=10;
        // The step is half the whole-number span, rounded up. For values from 100 to 300 the step
        // is 100, so the arguments are 100, 400 and 100, leaving headroom above the top value.
        int low = (int) Math.floor(min);
        int step = ((int) Math.ceil(max) - low + 1) / 2;
        chartView.setAxisBorderValues(low, low + 3 * step, step);
        // A tap on the chart background tells the listener that nothing is selected.
        chartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LineChartManager.this.chartView.dismissAllTooltips();
                if(pointSelectedListener!=null) pointSelectedListener.onPointSelected(null);
            }
        });
        // The tooltip is built on the first point tap only and then reused. The listener receives
        // the raw, unformatted label of the tapped point.
        chartView.setOnEntryClickListener(new OnEntryClickListener() {
            @Override
            public void onClick(int setIndex, int entryIndex, Rect rect) {
                if(tooltip == null) initTooltip();
                LineChartManager.this.chartView.dismissAllTooltips();
                Log.e(TAG, originalLabels[entryIndex] + " " + labels[entryIndex]);
                if(pointSelectedListener!=null) pointSelectedListener.onPointSelected(originalLabels[entryIndex]);
                // tooltip width grows with the length of the shown value
                tooltip.setDimensions((int) DensityUtil.dpToPx(String.valueOf(LineChartManager.this.values[entryIndex]).length() * 8), (int) DensityUtil.dpToPx(20f));

                tooltip.prepare(LineChartManager.this.chartView.getEntriesArea(setIndex).get(entryIndex), values[entryIndex]);
                LineChartManager.this.chartView.showTooltip(tooltip, true);
            }
        });
        Log.d(TAG, "Init End");
    }

    /**
     * Builds the tooltip from the statistics_tooltip layout, with R.id.value as its text view. The
     * first group of holders targets full opacity and full size, the second zero opacity and zero
     * size, and each gets 200 ms. The pivot sits at half of 65 dp horizontally and 25 dp down.
     */
    private void initTooltip(){
        tooltip = new Tooltip(context.getApplicationContext(), R.layout.statistics_tooltip, R.id.value);

        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1);

        tooltip.setEnterAnimation(alpha, scaleX, scaleY).setDuration(200);

        alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0);
        scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0);
        scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0);

        tooltip.setExitAnimation(alpha, scaleX, scaleY).setDuration(200);
        tooltip.setPivotX(DensityUtil.dpToPx(65f) / 2);
        tooltip.setPivotY(DensityUtil.dpToPx(25f));
        tooltip.setVerticalAlignment(Tooltip.Alignment.BOTTOM_TOP);

        Log.d(TAG, "Init Tooltip End");
    }

    /**
     * Drops every reference, and a pending animation end action then finds listener null and does
     * nothing. After this, dismissTooltips still returns normally because it checks for null, but
     * setData and show dereference chartView and throw NullPointerException.
     */
    public void release(){
        if(chartView != null) chartView= null;
        if(labels != null) labels = null;
        if(originalLabels != null) originalLabels = null;
        if(values != null) values = null;
        if(dayFormat != null) dayFormat = null;
        if(monthFormat != null) monthFormat = null;
        if(yearFormat != null) yearFormat = null;
        if(parseFormat != null) parseFormat = null;
        if(context != null) context = null;
        if(tooltip != null) tooltip = null;
        if(listener != null) listener = null;
        if (pointSelectedListener != null) pointSelectedListener = null;
        Log.d(TAG, "Destroy");
    }

    public void dismissTooltips(){
        Log.e(TAG, "dismissAllTooltips");
        if(chartView != null){
            chartView.dismissAllTooltips();
        }
        if (pointSelectedListener != null) pointSelectedListener.onPointSelected(null);
    }

    public LineChartView getChart(){
        return chartView;
    }

    public String[] getLabels() {
        return labels;
    }

    public float[] getValues() {
        return values;
    }

    /**
     * labels is cloned twice, so originalLabels keeps the raw strings while the copy is
     * reformatted in place. timeFormat must not be null, since switching on a null String throws.
     * The chart is rebuilt on every call, and this is returned so show can be chained.
     */
    public LineChartManager setData(String[] labels, float[] values, String timeFormat){
        originalLabels = labels.clone();
        this.labels = labels.clone();
        this.values = values;
        for(int i=0; i<this.labels.length; i++){
            switch (timeFormat){
                case DAY:
                    this.labels[i] = formatDay(this.labels[i]);
                    break;
                case MONTH:
                    this.labels[i] = formatMonth(this.labels[i]);
                    break;
                case YEAR:
                    this.labels[i] = formatYear(this.labels[i]);
                    break;
                default:
                    break;
            }
        }
        Log.d(TAG, "Set Data");
        buildChart();
        return this;
    }

    /**
     * These setters don't redraw the chart or touch originalLabels. The click handler reads these
     * fields, so replacing them changes what a tap shows, not what is drawn.
     */
    public void setLabels(String[] labels){
        this.labels = labels;
    }

    public void setValues(float[] values){
        this.values = values;
    }

    /**
     * The end action runs the OnAnimationEndListener after the 350 ms overshoot animation; nothing
     * is called if no listener was given or after release.
     */
    public void show(){
        chartView.dismissAllTooltips();
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if(listener!=null) listener.onAnimationEnd();
            }
        };
        Animation animation = new ChartAnimation().setInterpolator(new OvershootInterpolator()).setAlpha(0).setDuration(350).setEndAction(action);
        chartView.show(animation);
        Log.d(TAG, "Show");
    }

    public interface OnAnimationEndListener{
        void onAnimationEnd();
    }

    public interface OnPointSelectedListener{
        /**
         * date is the raw label string passed to setData, or null when the selection is cleared.
         */
        void onPointSelected(String date);
    }
}
