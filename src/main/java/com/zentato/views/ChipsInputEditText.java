/*
 * An EditText that can hold a FilterableListView and report whether that list is showing;
 * isListVisible returns false when no list is set, and the setter accepts null to detach it.
 */
package com.zentato.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class ChipsInputEditText extends AppCompatEditText {
  private FilterableListView mFilterableListView;

  public ChipsInputEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChipsInputEditText(Context context) {
    super(context);
  }

  public boolean isListVisible() {
    return mFilterableListView != null && mFilterableListView.getVisibility() == View.VISIBLE;
  }

  public FilterableListView getFilterableListView() {
    return mFilterableListView;
  }

  public void setFilterableListView(FilterableListView filterableListView) {
    mFilterableListView = filterableListView;
  }
}
