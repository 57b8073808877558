package unnamed;

import android.widget.AdapterView;

/**
 * What a bound spinner needs: its options, the selected index and who hears a new selection.
 */
public class SpinnerHolder {

    private String[] items;
    private int selection;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public SpinnerHolder(String[] items, int selection, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.items = items;
        this.selection = selection;
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public String[] getItems() {
        return items;
    }

    public int getSelection() {
        return selection;
    }

    public AdapterView.OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }
}
