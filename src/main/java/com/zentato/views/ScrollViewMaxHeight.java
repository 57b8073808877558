/*
 * A NestedScrollView whose height never exceeds maxHeight: onMeasure replaces the parent's height
 * spec with an AT_MOST spec of maxHeight, so the view wraps short content and scrolls longer
 * content.
 */
package com.zentato.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import com.zentato.R;

import unnamed.ViewUtil;

public class ScrollViewMaxHeight extends NestedScrollView {
  /** Stores the opWidth measure spec passed into onMeasure. */
  private int opWidthMeasureSpec;

  /** Stores the maximum height in pixels. */
  private int maxHeight;

  /** Constructor inflating from XML. */
  public ScrollViewMaxHeight(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.getTheme().obtainStyledAttributes(
      attrs,
      R.styleable.ScrollViewMaxHeight,
      0,
      0
    );
    try {
      this.maxHeight =
        a.getDimensionPixelSize(
          R.styleable.ScrollViewMaxHeight_maxHeight,
          ViewUtil.dpToPx(300)
        );
    } finally {
      a.recycle();
    }
  }

  /**
   * Leaves maxHeight at 0, so the view measures 0 high until setMaxHeight is called.
   */
  public ScrollViewMaxHeight(Context context) {
    super(context);
  }

  /**
   * The parent's height spec is ignored: with maxHeight at 600 px, 900 px of content measures 600
   * and scrolls, while 400 px of content measures 400.
   */
  protected void onMeasure(int opWidthMeasureSpec, int opHeightMeasureSpec) {
    this.opWidthMeasureSpec = opWidthMeasureSpec;
    super.onMeasure(
      opWidthMeasureSpec,
      MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST)
    );
  }

  /** @param maxHeight the maxHeight to set */
  public void setMaxHeight(int maxHeight) {
    this.maxHeight = maxHeight;
    int opHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
      this.maxHeight,
      MeasureSpec.AT_MOST
    );
    // Re-measures with the last width spec that onMeasure saw; before any onMeasure that spec is
    // 0, an UNSPECIFIED spec of size 0.
    measure(this.opWidthMeasureSpec, opHeightMeasureSpec);
  }
}
