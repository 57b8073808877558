/*
 * A dropdown of chip suggestions shown below a ChipsInput, and setUp must run before the other
 * methods. setUp builds the FilterableAdapter and tints the list border. On the input's first
 * layout it adds this view to the input's root view and then removes its listener, so the view is
 * added only once. filterItems passes text to the adapter's filter and, when filtering ends, shows
 * the list if any items remain and hides it otherwise. show places the list just below the input
 * and above any area outside the visible window frame, fading in over 200 ms, and hide fades out.
 */
package com.zentato.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Filter;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentato.ChipsInput;
import com.zentato.R;

import java.util.List;

import unnamed.ChipItem;
import unnamed.FilterableAdapter;
import unnamed.ViewUtil;

public class FilterableListView extends RelativeLayout {
  private static final String TAG = FilterableListView.class.toString();
  private RecyclerView recyclerView;
  private Context mContext;
  private List<? extends ChipItem> items;
  private FilterableAdapter mAdapter;
  private ChipsInput chipsInput;

  public FilterableListView(Context context) {
    super(context);
    mContext = context;
    initViews();
  }

  private void initViews() {
    View v = RelativeLayout.inflate(getContext(), R.layout.list_filterable_view, this);
    recyclerView = v.findViewById(R.id.recycler_view);

    recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
    // Starts hidden; show makes it visible only after filtering yields items.
    setVisibility(View.GONE);
  }

  public void setUp(List<? extends ChipItem> items, ChipsInput chipsInput, ColorStateList borderColor, ColorStateList backgroundColor) {
    this.items = items;
    this.chipsInput = chipsInput;
    this.mAdapter = new FilterableAdapter(mContext, recyclerView, items, chipsInput, borderColor, backgroundColor);
    recyclerView.setAdapter(mAdapter); // set adapter

    if (borderColor != null) {
      // SRC_ATOP tints the drawn pixels of the background with the border color's default state.
      recyclerView.getBackground().setColorFilter(borderColor.getDefaultColor(), PorterDuff.Mode.SRC_ATOP);
    }

    this.chipsInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        ViewGroup v = (ViewGroup) FilterableListView.this.chipsInput.getRootView();
        LayoutParams params = new LayoutParams(ViewUtil.getWindowWidth(mContext), LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int bottomMargin = 0;

        // Only portrait reserves room for the navigation bar at the bottom; in landscape the
        // margin stays 0.
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

          bottomMargin = ViewUtil.getNavBarHeight(mContext);
        }
        params.bottomMargin = bottomMargin;
        v.addView(FilterableListView.this, params);

        // Versions before API 16 only have the older method name for removing the listener.
        if (Build.VERSION.SDK_INT < 16) {
          FilterableListView.this.chipsInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
          FilterableListView.this.chipsInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      }
    });
  }

  public void show() {
    // Returning early avoids restarting the fade and repositioning a list that is already showing.
    if (getVisibility() == View.VISIBLE)
      return;

    View rootView = getRootView();

    Rect r = new Rect();

    rootView.getWindowVisibleDisplayFrame(r);

    int[] pos = new int[2];
    chipsInput.getLocationInWindow(pos);

    // The cast relies on the RelativeLayout params set when setUp added this view to the root.
    ViewGroup.MarginLayoutParams p = (MarginLayoutParams) getLayoutParams();
    // Example: an input at y 300 in the window with a height of 120 gives a top margin of 420, so
    // the list starts right below it.
    p.topMargin = pos[1] + chipsInput.getHeight();
    // This is the gap between the root's bottom and the visible frame; with a root height of 2000
    // and r.bottom 1200, the margin is 800, keeping the list out of the hidden area.
    p.bottomMargin = rootView.getHeight() - r.bottom;
    setLayoutParams(p);

    AlphaAnimation anim = new AlphaAnimation(0.f, 1.f);
    anim.setDuration(200);
    startAnimation(anim);

    setVisibility(View.VISIBLE);
  }

  public void hide() {
    if (getVisibility() == View.GONE)
      return;

    AlphaAnimation anim = new AlphaAnimation(1, 0);
    anim.setDuration(200);
    startAnimation(anim);

    setVisibility(View.GONE);
  }

  /**
   * Needs the adapter that setUp creates; filtering runs asynchronously, and the listener sets
   * visibility from the adapter's count afterwards.
   */
  public void filterItems(CharSequence constraint) {
    mAdapter.getFilter().filter(constraint, new Filter.FilterListener() {
      public void onFilterComplete(int count) {
        if (mAdapter.getItemCount() > 0) {
          show();
        } else {
          hide();
        }
      }
    });
  }
}
