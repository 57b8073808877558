package unnamed;

import android.view.View;

/**
 * Click listener of a binding: hands each click back to the binding's onClick with the source id
 * the binding gave the listener, so one handler serves all of its views.
 */
public class BindingClickListener implements View.OnClickListener {
    private final ClickHandler mHandler;
    private final int mSourceId;

    public BindingClickListener(ClickHandler handler, int sourceId) {
        mHandler = handler;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        mHandler.onClick(mSourceId, view);
    }

    public interface ClickHandler {
        void onClick(int sourceId, View view);
    }
}
