package com.zentato;

import android.content.Context;

import com.google.android.material.chip.Chip;

/**
 * One chip of the chips input: a label, optionally with an avatar icon and a delete icon.
 */
public class ChipView extends Chip {

    public ChipView(Context context) {
        super(context);
        setChipIconVisible(false);
    }

    public void setLabel(String label) {
        setText(label);
    }

    public void setHasAvatarIcon(boolean hasAvatarIcon) {
        setChipIconVisible(hasAvatarIcon);
    }
}
