// Stand-in for MPAndroidChart's Easing (library not served): the easing options callers pass to
// the chart animations.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
