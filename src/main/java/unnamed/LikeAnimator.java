package unnamed;

import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Plays a short pop on a like icon as soon as it is built: the icon grows and springs back.
 */
public class LikeAnimator {

    public LikeAnimator(final View view) {
        view.animate().cancel();
        view.setScaleX(0.7f);
        view.setScaleY(0.7f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(300)
                .setInterpolator(new OvershootInterpolator(4f)).start();
    }
}
