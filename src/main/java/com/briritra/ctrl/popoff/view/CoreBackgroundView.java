/*
 * Draws three core images over a background chosen from the stored difficulty and, when enabled,
 * spins them continuously. Each child's size and centre are kept as ratios in CORE_INFO and turned
 * into pixels during measure and layout, with child i paired with CORE_INFO[i]. A repeating
 * ValueAnimator acts only as a per-frame tick: each update measures real elapsed time and turns
 * every core by its own degrees-per-second rate. previousAnimationTime is shared by the update
 * listener and cancelAnimation, so a restart does not apply the paused gap as one large turn.
 */
package com.briritra.ctrl.popoff.view;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.briritra.ctrl.popoff.CoreBackground;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.state.StateFactory;

public class CoreBackgroundView extends FrameLayout {

    private interface CoreAction {

        /**
         * Callback that enumerate applies to each child together with its matching CORE_INFO
         * entry.
         */
        void apply(@NonNull final View view, @NonNull final CoreInfo coreInfo);
    }

    private static class CoreInfo {

        final RelativeDimension size;
        final RelativeDimension x;
        final RelativeDimension y;
        final float initialAngle;
        /**
         * Signed speed added to the view rotation each frame; negative values turn the core
         * counter-clockwise.
         */
        final float degreesPerSecond;

        CoreInfo(
                @NonNull final RelativeDimension size,
                @NonNull final RelativeDimension x,
                @NonNull final RelativeDimension y,
                final float initialAngle,
                final float degreesPerSecond) {
            this.size = size;
            this.x = x;
            this.y = y;
            this.initialAngle = initialAngle;
            this.degreesPerSecond = degreesPerSecond;
        }
    }

    private static class RelativeDimension {

        private final float ratio;

        RelativeDimension(final float ratio) {
            this.ratio = ratio;
        }

        int toAbsolute(final int dimension) {
            // Rounds by adding 0.5 and truncating, which gives the nearest integer for positive
            // values; negatives truncate toward zero, so -0.08933333 times 750 becomes -66.5 and
            // then -66.
            return (int) ((ratio * dimension) + .5F);
        }
    }

    // size and x are relative to the width, y is relative to the height
    private static final CoreInfo[] CORE_INFO = new CoreInfo[3];
    static {
        // On a view 750 pixels wide, core 0 is 370 pixels across and centred at x 819, past the
        // right edge, so only part of it shows.
        CORE_INFO[0] = new CoreInfo(new RelativeDimension(0.49333334F), new RelativeDimension(1.092F), new RelativeDimension(0.6101949F), 10F, -12F);
        CORE_INFO[1] = new CoreInfo(new RelativeDimension(0.61333334F), new RelativeDimension(-0.08933333F), new RelativeDimension(0.7203898F), -57F, -5F);
        CORE_INFO[2] = new CoreInfo(new RelativeDimension(1.3333334F), new RelativeDimension(0.5186667F), new RelativeDimension(1.1401799F), 7F, 2F);
    }

    private View coreView0;
    private View coreView1;
    private View coreView2;

    private ValueAnimator animator;
    private long previousAnimationTime;

    public CoreBackgroundView(final Context context) {
        super(context);
        init(context, null);
    }

    public CoreBackgroundView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, @Nullable final AttributeSet attrs) {

        // Animation is off unless the cbv_animate attribute turns it on; a view built from code
        // alone starts still.
        boolean runAnimation = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CoreBackgroundView);
            try {
                runAnimation = a.getBoolean(R.styleable.CoreBackgroundView_cbv_animate, runAnimation);
            } finally {
                // The TypedArray must be recycled even if reading fails, hence the finally.
                a.recycle();
            }
        }

        addView(createCore(context));
        addView(createCore(context));
        addView(createCore(context));

        // Children are read back by index, the same order in which enumerate pairs them with
        // CORE_INFO.
        coreView0 = getChildAt(0);
        coreView1 = getChildAt(1);
        coreView2 = getChildAt(2);

        // Sets each starting angle before any animation, so the cores appear turned even when
        // static.
        enumerate((view, info) -> view.setRotation(info.initialAngle));

        final Difficulty difficulty = StateFactory.create(getContext()).difficulty();
        setBackground(
                new FitDrawable(
                        context.getDrawable(
                                CoreBackground.of(difficulty))));

        runAnimation(runAnimation);
    }

    @NonNull
    private View createCore(@NonNull final Context context) {
        final View core = new View(context);
        // Every core uses the same drawable whatever the difficulty; only the background changes
        // with it.
        core.setBackgroundResource(R.drawable.core_hard);
        return core;
    }

    public void runAnimation(boolean run) {
        if (run) {
            startAnimation();
        } else {
            cancelAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops frame updates once the view leaves its window.
        cancelAnimation();
    }

    private void startAnimation() {

        // Skipping when an animator is already running keeps a second animator and listener from
        // stacking up, which would double the spin speed.
        if (animator == null || !animator.isRunning()) {
            // The animated 0-to-1 value is never read; one-second infinite repeats only keep
            // update callbacks coming on every frame.
            animator = ValueAnimator.ofFloat(0F, 1F);
            animator.setDuration(1000L);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setEvaluator(new FloatEvaluator());
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener((a) -> {

                final long timeNow = AnimationUtils.currentAnimationTimeMillis();
                // Zero means no earlier frame, so the first update only records the time and
                // rotates nothing.
                if (previousAnimationTime == 0L) {
                    previousAnimationTime = timeNow;
                } else {
                    final long delta = timeNow - previousAnimationTime;
                    // Example: a 16 ms frame gives a ratio of 0.016, turning core 0 by -0.192
                    // degrees and core 2 by 0.032 degrees.
                    final float ratio = delta / 1000F;
                    previousAnimationTime = timeNow;

                    rotate(coreView0, ratio * CORE_INFO[0].degreesPerSecond);
                    rotate(coreView1, ratio * CORE_INFO[1].degreesPerSecond);
                    rotate(coreView2, ratio * CORE_INFO[2].degreesPerSecond);

                    postInvalidateOnAnimation();
                }
            });
            animator.start();
        }
    }

    private void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            // The reset lets the next start treat its first frame as fresh instead of rotating by
            // the whole paused interval; it happens only when an animator was running.
            previousAnimationTime = 0L;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        final int widthAvailable = MeasureSpec.getSize(widthMeasureSpec);
        final int heightAvailable = MeasureSpec.getSize(heightMeasureSpec);

        enumerate((view, info) -> {
            // Child sizes come from the width alone and are square, so the height has no effect on
            // them.
            int size = info.size.toAbsolute(widthAvailable);
            final int widthSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            final int heightSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
            view.measure(widthSpec, heightSpec);
        });

        // Takes the spec sizes as given, whatever the measure mode.
        setMeasuredDimension(widthAvailable, heightAvailable);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();

        enumerate((view, info) -> {
            // Integer halving drops a pixel for odd sizes: a child 371 pixels wide is laid out 370
            // wide.
            final int halfWidth = view.getMeasuredWidth() / 2;
            final int halfHeight = view.getMeasuredHeight() / 2;

            int x = info.x.toAbsolute(width);
            int y = info.y.toAbsolute(height);

            // Centres each child on its relative point; edges may fall outside the view's bounds.
            view.layout(
                    x - halfWidth,
                    y - halfHeight,
                    x + halfWidth,
                    y + halfHeight);
        });
    }

    private void enumerate(@NonNull final CoreAction action) {

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            // CORE_INFO is indexed by child position, so more than three children would run past
            // the end of the array.
            action.apply(getChildAt(i), CORE_INFO[i]);
        }
    }

    private static void rotate(@NonNull final View view, final float byAngle) {

        // The modulo keeps the angle within (-360, 360); Java's % keeps the sign of the dividend,
        // so negative speeds give negative angles.
        float angle = (view.getRotation() + byAngle) % 360F;
        view.setRotation(angle);
    }
}
