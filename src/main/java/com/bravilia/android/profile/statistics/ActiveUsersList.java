/*
 * Activity that only sets the active users list layout, with no data loading or click handling of
 * its own.
 */
package com.bravilia.android.profile.statistics;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;

public class ActiveUsersList extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics_active_users_list);
    }
}
