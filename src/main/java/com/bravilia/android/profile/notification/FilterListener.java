/*
 * Callback that receives a chosen filter's label and its type list.
 */
package com.bravilia.android.profile.notification;

public interface FilterListener {
    void onFilterSelected(String name, String filterOn);
}
