// Stand-in for com.smarteist:autoimageslider (not served): only the members this app calls.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
