// Stand-in for MPAndroidChart's PieChart (library not served): a view that keeps its PieData and
// draws it as slices around an optional hole, with the centre text, or the no-data text.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Description and Legend are only held here: onDraw never draws either, while MPAndroidChart
     * draws both when they are enabled.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private PieData data;
    private float phase = 1f;
    private boolean usePercentValues;
    private String centerText;
    private int centerTextColor = Color.BLACK;
    private Typeface centerTextTypeface;
    private boolean drawCenterText = true;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    /**
     * The default is empty, so a chart without data draws nothing until setNoDataText is called;
     * the library shows a short no-data message by default.
     */
    private String noDataText = "";
    private int noDataTextColor = Color.BLACK;
    private Typeface noDataTextTypeface;
    private float rotationAngle = 270f;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public void setCenterText(CharSequence centerText) {
        // Spans are dropped and the text is drawn on one line, unlike the library, which lays out
        // the CharSequence with its styling.
        this.centerText = centerText == null ? null : centerText.toString();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextTypeface(Typeface typeface) {
        centerTextTypeface = typeface;
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setNoDataTextTypeface(Typeface typeface) {
        noDataTextTypeface = typeface;
    }

    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    // Touch, rotation, highlighting and the translucent ring are not drawn by this stand-in.
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void highlightValues(int[] indices) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    /**
     * The easing argument is ignored; every call uses an accelerate-decelerate curve whatever
     * option is passed.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(durationMillis);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setTextAlign(Paint.Align.CENTER);
        if (data == null) {
            drawText(canvas, noDataText, cx, cy, noDataTextColor, 12f * density, noDataTextTypeface);
            return;
        }
        PieDataSet set = data.getDataSet();
        float radius = Math.min(cx, cy);
        RectF box = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float total = set.getValueSum();
        float angle = rotationAngle;
        for (int i = 0; i < set.getEntries().size(); i++) {
            PieEntry entry = set.getEntries().get(i);
            float sweep = total == 0 ? 0 : entry.getValue() / total * 360f * phase;
            paint.setColor(set.getColors().isEmpty() ? Color.GRAY : set.getColors().get(i % set.getColors().size()));
            // The slice space is taken in degrees here, so 2 leaves a 1-degree gap on each side of
            // a slice, while the library reads it as dp.
            canvas.drawArc(box, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, paint);
            double middle = Math.toRadians(angle + sweep / 2);
            float labelRadius = drawHole ? radius * (1 + holeRadius / 100f) / 2 : radius * 0.6f;
            float x = cx + (float) (labelRadius * Math.cos(middle));
            float y = cy + (float) (labelRadius * Math.sin(middle));
            drawText(canvas, entry.getLabel(), x, y, entryLabelColor, entryLabelTextSize * density, null);
            float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
            drawText(canvas, data.formatValue(value), x, y + data.getValueTextSize() * density * 1.2f,
                    data.getValueTextColor(), data.getValueTextSize() * density, data.getValueTypeface());
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }
        if (drawCenterText && centerText != null)
            drawText(canvas, centerText, cx, cy, centerTextColor, 12f * density, centerTextTypeface);
    }

    private void drawText(Canvas canvas, String text, float x, float y, int color, float size, Typeface typeface) {
        if (text == null) return;
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(typeface);
        canvas.drawText(text, x, y, paint);
    }
}
