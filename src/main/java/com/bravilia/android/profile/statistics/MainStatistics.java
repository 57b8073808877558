/*
 * Shows the statistics menu; each button starts its own screen without extras, except active
 * readers.
 */
package com.bravilia.android.profile.statistics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;
import com.bravilia.android.home.AllHolderFragments;

/**
 * The signed-in author's statistics: opens the views, followers, bookmarks and active readers
 * screens.
 */
public class MainStatistics extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_main_profile);
    }

    public void onClickStatisticsMainProfile(View v) {
        switch (v.getId()) {
            case R.id.statisticsMainProfileBtnBack:
                onBackPressed();
                break;
            case R.id.statisticsMainProfileBtnViews:
                startActivity(new Intent(getApplicationContext(), ViewsStatistics.class));
                break;
            case R.id.statisticsMainProfileBtnFollowers:
                startActivity(new Intent(getApplicationContext(), FollowersStatistics.class));
                break;
            case R.id.statisticsMainProfileBtnBookmarks:
                startActivity(new Intent(getApplicationContext(), BookmarksStatistics.class));
                break;
            case R.id.statisticsMainProfileBtnActiveUsers:
                // Active readers reuse AllHolderFragments, selected by its ACTIVE_USERS type
                // extra, instead of a separate activity.
                startActivity(new Intent(getApplicationContext(), AllHolderFragments.class).putExtra("type", AllHolderFragments.ACTIVE_USERS));
                break;
        }
    }
}
