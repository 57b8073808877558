package unnamed;

import android.animation.TimeInterpolator;

import com.db.chart.view.animation.Animation;
import com.db.chart.view.animation.easing.BaseEasingMethod;

/**
 * williamchart's chart animation with an interpolator setter, which the served williamchart 2.2
 * lacks: the interpolator drives the animation's easing.
 */
public class ChartAnimation extends Animation {

    public Animation setInterpolator(final TimeInterpolator interpolator) {
        return setEasing(new BaseEasingMethod() {
            @Override
            protected float easeOut(float time) {
                return interpolator.getInterpolation(time);
            }

            @Override
            protected float easeInOut(float time) {
                return interpolator.getInterpolation(time);
            }

            @Override
            protected float easeIn(float time) {
                return interpolator.getInterpolation(time);
            }
        });
    }
}
