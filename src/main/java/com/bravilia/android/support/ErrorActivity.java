package com.bravilia.android.support;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilia.android.R;

/**
 * Shown when a page cannot be loaded or a link leads nowhere: a message and a way back.
 */
public class ErrorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.error_activity);
    }

    public void onClickErrorActivity(View v) {
        finish();
    }
}
