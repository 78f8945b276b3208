package com.quaderix.lukasz.smartmazdaplayer.ActionBar;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

/**
 * Draws its text in the span's colour at the alpha last given to setAlpha (0 to 1).
 */
public class ActionBar_AlphaForegroundColorSpan extends ForegroundColorSpan {
    private float alpha;

    public ActionBar_AlphaForegroundColorSpan(int color) {
        super(color);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        int color = getForegroundColor();
        ds.setColor(Color.argb((int) (Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color)));
    }
}
