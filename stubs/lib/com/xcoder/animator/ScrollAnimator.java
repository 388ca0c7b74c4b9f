// Stand-in for com.xcoder:animator (not served): only the members this app calls.
package com.xcoder.animator;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollAnimator {

    private String animation;
    private Interpolator interpolator;
    private long duration;
    private boolean onlyOnDownScroll;
    private int lastDy;

    public static ScrollAnimator create() {
        return new ScrollAnimator();
    }

    public ScrollAnimator withAnimation(String animation) {
        this.animation = animation;
        return this;
    }

    public ScrollAnimator withInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public ScrollAnimator tillDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public ScrollAnimator playOnlyOnDownScroll(boolean onlyOnDownScroll) {
        this.onlyOnDownScroll = onlyOnDownScroll;
        return this;
    }

    public void animate(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                lastDy = dy;
            }
        });
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                if (onlyOnDownScroll && lastDy < 0) return;
                if (!"alpha".equals(animation)) return;
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start();
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }
}
