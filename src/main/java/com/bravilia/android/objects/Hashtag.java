/*
 * Wraps one hashtag as a chip item: setTag normalizes the text into tag and label, toChip shows
 * the label in a chip view without an avatar icon, and the other ChipItem methods return null.
 */
package com.bravilia.android.objects;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.zentato.ChipView;

import unnamed.ChipItem;

public class Hashtag implements ChipItem {

    private String tag;
    private String label;

    public Hashtag(String tag){
        setTag(tag);
    }

    public String getTag() {
        return tag;
    }

    public ChipView toChip(Context context){
        ChipView chipLabel = new ChipView(context);
        chipLabel.setLabel(getLabel());
        chipLabel.setHasAvatarIcon(false);
        return chipLabel;
    }

    // Strips '#', spaces and other symbols, then prefixes a single '#'; an empty result leaves no label
    public void setTag(String tag) {
        // Example: "  #my tag! " becomes "mytag" and then "#mytag". Java's \w matches only ASCII
        // letters, digits and underscore here, so other letters are dropped.
        this.tag= tag.trim().replaceAll("#","").replaceAll(" ","").replaceAll("[^\\w\\s\\d]","");
        if(this.tag.isEmpty()){
            // tag is left as "" without a '#'.
            this.label = null;
        }else {
            this.tag = "#" + this.tag;
            this.label = this.tag;
        }
    }

    public void setRawTag(String tag) {
        // Stores the text as given and leaves label unchanged, so label can differ from tag
        // afterwards.
        this.tag= tag;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public String getLabel() {
        return label;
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
