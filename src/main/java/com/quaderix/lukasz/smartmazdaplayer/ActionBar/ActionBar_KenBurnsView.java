/*
 * Cycles through the picture ids with two stacked ImageViews that take turns. A Handler-posted
 * Runnable calls swapImage and then re-posts itself every SWAP_DELAY. Each swap loads the next id
 * into the view that is not showing, raises it to the top and fades it in while the other fades
 * out. It also starts one pan-and-zoom animation on the new picture. setResourceIds restarts this
 * chain, and detaching from the window stops it.
 */
package com.quaderix.lukasz.smartmazdaplayer.ActionBar;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * Shows the pictures given to setResourceIds in turn, each with a slow pan and zoom, and
 * cross-fades from one to the next.
 */
public class ActionBar_KenBurnsView extends FrameLayout {
    /**
     * Milliseconds between swaps. The pan lasts SWAP_DELAY + FADE_DURATION (10500 ms), so a
     * picture keeps moving while it fades out under the next one.
     */
    private static final int SWAP_DELAY = 10000;
    private static final int FADE_DURATION = 500;
    /**
     * pickScale stays within [1.0, 1.3), so a picture is never drawn smaller than the view.
     */
    private static final float MAX_SCALE = 1.3F;

    private final Handler handler = new Handler();
    private final Random random = new Random();
    /**
     * Only two views are needed: the one fading out is reused two swaps later.
     */
    private final ImageView[] imageViews = new ImageView[2];
    private int[] resourceIds = new int[0];
    /**
     * -1 means nothing is shown yet, so the first swap computes (-1 + 1) % n = 0 for both the
     * picture and the view.
     */
    private int resourceIndex = -1;
    private int activeImageIndex = -1;

    /**
     * Each run posts itself again, so one run starts a chain that lasts until removeCallbacks.
     */
    private final Runnable swapImageRunnable = new Runnable() {
        @Override
        public void run() {
            swapImage();
            handler.postDelayed(this, SWAP_DELAY);
        }
    };

    public ActionBar_KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Removing the pending post first keeps two chains from running at once. Calling run directly
     * shows the first picture at once and schedules the next swap.
     */
    public void setResourceIds(int... resourceIds) {
        this.resourceIds = resourceIds;
        handler.removeCallbacks(swapImageRunnable);
        swapImageRunnable.run();
    }

    private void swapImage() {
        // With no ids nothing changes, but the runnable still re-posts itself every 10 s.
        if (resourceIds.length == 0) {
            return;
        }
        resourceIndex = (resourceIndex + 1) % resourceIds.length;
        // There is no previous view on the first swap, so only the fade-in runs.
        View previous = activeImageIndex < 0 ? null : imageViews[activeImageIndex];
        activeImageIndex = (activeImageIndex + 1) % imageViews.length;
        ImageView active = imageViews[activeImageIndex];
        active.setImageResource(resourceIds[resourceIndex]);
        // Raising the new view puts it last among the children, so its fade-in draws over the old
        // picture.
        active.bringToFront();

        // cross-fade
        active.setAlpha(0.0F);
        active.animate().alpha(1.0F).setDuration(FADE_DURATION);
        if (previous != null) {
            previous.animate().alpha(0.0F).setDuration(FADE_DURATION);
        }

        // slow pan and zoom over the time the picture shows
        float fromScale = pickScale();
        // Start and end scale are drawn separately, so a picture may zoom in or out.
        float toScale = pickScale();
        ObjectAnimator.ofPropertyValuesHolder(active,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromScale, toScale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScale, toScale),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, pickTranslation(getWidth(), fromScale), pickTranslation(getWidth(), toScale)),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, pickTranslation(getHeight(), fromScale), pickTranslation(getHeight(), toScale)))
                .setDuration(SWAP_DELAY + FADE_DURATION)
                .start();
    }

    private float pickScale() {
        return 1.0F + random.nextFloat() * (MAX_SCALE - 1.0F);
    }

    // keeps the scaled picture covering the view
    private float pickTranslation(int size, float scale) {
        // Scaling is about the view's centre. For example, with size 1000 and scale 1.2 the
        // picture overhangs by 100 px on each side, and the shift falls in (-100, 100). Before
        // layout the size is 0, so the shift is 0.
        return (random.nextFloat() - 0.5F) * size * (scale - 1.0F);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-posting chain once the view leaves the window.
        handler.removeCallbacks(swapImageRunnable);
        super.onDetachedFromWindow();
    }
}
