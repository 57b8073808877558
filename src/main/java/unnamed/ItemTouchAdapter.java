package unnamed;

/**
 * An adapter whose rows DragSortCallback can move and dismiss.
 */
public interface ItemTouchAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    /**
     * Called once a drag has ended, so the new order can be reported.
     */
    void onDragFinished();
}
