package unnamed;

import android.view.View;

/**
 * Plays a press on a button as soon as it is built: the button shrinks a little and comes back.
 */
public class ButtonAnimator {

    public ButtonAnimator(final View view) {
        view.animate().cancel();
        view.animate().scaleX(0.85f).scaleY(0.85f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleX(1f).scaleY(1f).setDuration(100).start();
            }
        }).start();
    }
}
