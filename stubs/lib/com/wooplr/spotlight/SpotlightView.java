// Stand-in for com.wooplr:Spotlight (not served): only the members this app calls.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {

    private final Activity activity;
    private final TextView heading;
    private final TextView subHeading;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private View target;
    private int maskColor;
    private long introDuration;
    private long textDuration;
    private boolean performClick;
    private boolean dismissOnTouch;
    private boolean dismissOnBackPress;
    private String usageId;

    private SpotlightView(Activity activity) {
        super(activity);
        this.activity = activity;
        heading = new TextView(activity);
        subHeading = new TextView(activity);
        setWillNotDraw(false);
        setFocusableInTouchMode(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    private void show() {
        SharedPreferences prefs = activity.getSharedPreferences("spotlight", Context.MODE_PRIVATE);
        if (usageId != null && prefs.getBoolean(usageId, false)) return;
        if (usageId != null) prefs.edit().putBoolean(usageId, true).apply();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        float d = getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        target.getLocationInWindow(at);
        rect.set(at[0] - 8 * d, at[1] - 8 * d, at[0] + target.getWidth() + 8 * d, at[1] + target.getHeight() + 8 * d);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_HORIZONTAL);
        texts.setPadding((int) (24 * d), 0, (int) (24 * d), 0);
        heading.setGravity(Gravity.CENTER);
        subHeading.setGravity(Gravity.CENTER);
        texts.addView(heading);
        texts.addView(subHeading);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (rect.centerY() > decor.getHeight() / 2f) {
            lp.gravity = Gravity.BOTTOM;
            lp.bottomMargin = (int) (decor.getHeight() - rect.top + 16 * d);
        } else {
            lp.gravity = Gravity.TOP;
            lp.topMargin = (int) (rect.bottom + 16 * d);
        }
        addView(texts, lp);

        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus();
        setAlpha(0f);
        animate().alpha(1f).setDuration(introDuration).start();
        texts.setAlpha(0f);
        texts.animate().alpha(1f).setStartDelay(introDuration).setDuration(textDuration).start();
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipOutRect(rect);
        canvas.drawColor(maskColor);
        canvas.restore();
        canvas.drawOval(rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) {
            if (performClick && rect.contains(event.getX(), event.getY())) target.performClick();
            dismiss();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && dismissOnBackPress) {
            if (event.getAction() == KeyEvent.ACTION_UP) dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static class Builder {
        private final SpotlightView view;

        public Builder(Activity activity) {
            view = new SpotlightView(activity);
        }

        public Builder introAnimationDuration(long duration) {
            view.introDuration = duration;
            return this;
        }

        /**
         * Ignored in this stub, which only fades the overlay in over introAnimationDuration; the
         * library can instead reveal it with a growing circle.
         */
        public Builder enableRevealAnimation(boolean enable) {
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public Builder fadeinTextDuration(long duration) {
            view.textDuration = duration;
            return this;
        }

        public Builder headingTvColor(int color) {
            view.heading.setTextColor(color);
            return this;
        }

        public Builder headingTvSize(int size) {
            view.heading.setTextSize(size);
            return this;
        }

        public Builder headingTvText(String text) {
            view.heading.setText(text);
            return this;
        }

        public Builder subHeadingTvColor(int color) {
            view.subHeading.setTextColor(color);
            return this;
        }

        public Builder subHeadingTvSize(int size) {
            view.subHeading.setTextSize(size);
            return this;
        }

        public Builder subHeadingTvText(String text) {
            view.subHeading.setText(text);
            return this;
        }

        public Builder maskColor(int color) {
            view.maskColor = color;
            return this;
        }

        public Builder target(View target) {
            view.target = target;
            return this;
        }

        /**
         * Ignored in this stub, which draws no connecting line; the library animates a line from
         * the highlight to the text over this duration.
         */
        public Builder lineAnimDuration(long duration) {
            return this;
        }

        /**
         * In this stub the color only sets the stroke of the oval drawn round the target; the
         * library also uses it for its line and arc.
         */
        public Builder lineAndArcColor(int color) {
            view.paint.setColor(color);
            return this;
        }

        public Builder dismissOnTouch(boolean dismiss) {
            view.dismissOnTouch = dismiss;
            return this;
        }

        public Builder dismissOnBackPress(boolean dismiss) {
            view.dismissOnBackPress = dismiss;
            return this;
        }

        public Builder usageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public SpotlightView show() {
            view.show();
            return view;
        }
    }
}
