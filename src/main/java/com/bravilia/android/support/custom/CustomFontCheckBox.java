/*
 * Both constructors apply the medium typeface from FontManager, so a check box built in code looks
 * the same as one inflated from layout XML. A typeface set afterwards replaces it.
 */
package com.bravilia.android.support.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.bravilia.android.support.FontManager;

/**
 * A check box in the app's medium typeface.
 */
public class CustomFontCheckBox extends AppCompatCheckBox {

    public CustomFontCheckBox(Context context) {
        super(context);
        setTypeface(FontManager.getMediumTypeface(context));
    }

    public CustomFontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getMediumTypeface(context));
    }
}
