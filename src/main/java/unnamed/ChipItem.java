package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * An entry of the chips input: a label, with optional id, avatar (uri or icon) and subtitle.
 */
public interface ChipItem {

    Object getId();

    Uri getUri();

    Drawable getIcon();

    String getLabel();

    String getSubtitle();
}
