/*
 * Turns free text into a normalized hashtag and supplies a chip view showing it, filling the
 * remaining chip fields with null.
 */
package com.bravilia.android.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.zentato.ChipView;

import unnamed.ChipItem;

public class Tag implements ChipItem {

    private String label, tag;

    public Tag(String tag) {
        parseTag(tag);
    }

    public String getTag() {
        return tag;
    }

    /**
     * The chip shows the label, which is null for a tag that normalized to nothing.
     */
    public ChipView createChipView(Context context) {
        ChipView chipView = new ChipView(context);
        chipView.setLabel(getLabel());
        chipView.setHasAvatarIcon(false);

        return chipView;
    }


    /**
     * Trims, drops "#" and spaces, then removes every character that is not a word character or
     * whitespace. By Java's default \w, letters outside ASCII are removed too.
     */
    public void parseTag(String tag) {
        this.tag = tag.trim().replaceAll("#", "").replaceAll(" ", "").replaceAll("[^\\w\\s\\d]", "");
        // " #Sci Fi! " becomes "SciFi" and then "#SciFi". Input that strips to nothing, such as
        // "#!", leaves tag "" and label null.
        if (this.tag.isEmpty()) {
            this.label = null;
        } else {
            this.tag = "#" + this.tag;
            this.label = this.tag;
        }
    }

    /**
     * Sets tag without normalizing it and without updating label, so getLabel keeps its earlier
     * value.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public Object getId() {
        return null;
    }
}
