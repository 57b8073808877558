/*
 * Holds an id, a Uri, an icon Drawable, a label and a subtitle for ChipItem, all set once in a
 * constructor and then read through getters. Six constructors cover different mixes of these; a
 * field a constructor does not take stays null, so getId, getUri and getIcon may return null. The
 * label is marked non-null in every constructor, and no constructor sets both a Uri and an icon.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ChooserItem implements ChipItem {

    private Object id;
    private Uri uri;
    private String label;
    private String subtitle;
    private Drawable icon;

    public ChooserItem(@NonNull Object id, @Nullable Uri uri, @NonNull String label, @Nullable String subtitle) {
        this.id = id;
        this.uri = uri;
        this.label = label;
        this.subtitle = subtitle;
    }

    public ChooserItem(@NonNull Object id, @Nullable Drawable icon, @NonNull String label, @Nullable String subtitle) {
        this.id = id;
        this.icon = icon;
        this.label = label;
        this.subtitle = subtitle;
    }

    public ChooserItem(@Nullable Uri uri, @NonNull String label, @Nullable String subtitle) {
        this.uri = uri;
        this.label = label;
        this.subtitle = subtitle;
    }

    public ChooserItem(@Nullable Drawable icon, @NonNull String label, @Nullable String subtitle) {
        this.icon = icon;
        this.label = label;
        this.subtitle = subtitle;
    }

    public ChooserItem(@NonNull Object id, @NonNull String label, @Nullable String subtitle) {
        this.id = id;
        this.label = label;
        this.subtitle = subtitle;
    }

    public ChooserItem(@NonNull String label, @Nullable String subtitle) {
        this.label = label;
        this.subtitle = subtitle;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public String getSubtitle() {
        return subtitle;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
