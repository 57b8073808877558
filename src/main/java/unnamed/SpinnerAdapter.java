package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The spinners' adapter: the given options, each shown in the given TextView layout.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }
}
