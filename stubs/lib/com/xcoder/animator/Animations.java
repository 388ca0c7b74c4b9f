// Stand-in for com.xcoder:animator (not served): only the members this app calls.
package com.xcoder.animator;

import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

public final class Animations {

    public static final Interpolator INTERPOLATOR_OVERSHOOT = new OvershootInterpolator();

    private Animations() {
    }
}
