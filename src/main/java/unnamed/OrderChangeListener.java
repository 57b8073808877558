package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Told when a drag starts and when a list has been put in a new order. Some lists name the start
 * onStartDrag and others onDragStarted; the two are one event.
 */
public interface OrderChangeListener {

    default void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        onDragStarted(viewHolder);
    }

    default void onDragStarted(RecyclerView.ViewHolder viewHolder) {
    }

    void onOrderChanged(ArrayList items);
}
