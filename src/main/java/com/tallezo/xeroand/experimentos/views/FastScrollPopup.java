/*
 * Draws a rounded, fading label bubble to the left of a FastScrollRecyclerView's scroll thumb. The
 * owner sets the text through setSectionName and shows or hides it through setVisible, which
 * animates the alpha property through getAlpha and setAlpha. draw is given the thumb rectangle and
 * places the bubble from it. It records the painted area in invalidateBounds, which each later
 * change invalidates so the old bubble is repainted.
 */
package com.tallezo.xeroand.experimentos.views;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.annotation.Keep;

public class FastScrollPopup {

    public Resources resources;
    public FastScrollRecyclerView recyclerView;
    public Paint backgroundPaint;
    public Paint textPaint;

    public String label;

    public int showDuration;
    public int hideDuration;

    /**
     * Half the popup width.
     */
    public int popupOffset;

    /**
     * Dimensions of the popup.
     */
    public int popupWidth;

    public Path path = new Path();

    public RectF backgroundRect = new RectF();

    public int backgroundColor = 0xff000000;

    public Rect textBounds = new Rect();

    // Various rectangles which we will fill/reuse
    public Rect pathBounds = new Rect();
    public Rect invalidateBounds = new Rect();
    public Rect clipBounds = new Rect();

    /**
     * Animation-related properties.
     */
    public boolean visible;
    public ObjectAnimator fadeAnimator;

    /**
     * Current alpha of the popup.
     */
    public float alpha = 1f;

    public FastScrollPopup(Resources res, FastScrollRecyclerView rv) {
        resources = res;
        recyclerView = rv;

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setAlpha(0);
        setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                32, resources.getDisplayMetrics()));

        // 62 dp sets both the bubble's minimum width and its height. Half of it spaces the bubble
        // from the thumb and rounds its corners.
        popupWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62f, resources.getDisplayMetrics()));
        popupOffset = popupWidth/2;

        // Redraw the popup area
        recyclerView.invalidate(invalidateBounds);
    }

    /**
     * Sets the text size of the popup.
     */
    public void setTextSize(int size) {
        textPaint.setTextSize(size);
        recyclerView.invalidate(invalidateBounds);
    }

    /**
     * Sets whether the popup is visible.
     */
    public void setVisible(boolean visible) {
        // Repeating the current state does nothing, so a running fade is not restarted. Cancelling
        // the old animator stops two from driving alpha at once.
        if (this.visible != visible) {
            this.visible = visible;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
            }

            // Given one target value, ObjectAnimator reads the start from getAlpha, so a reversed
            // fade continues from the current alpha. Fade-in takes 200 ms and fade-out 150 ms.
            fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", visible ? 1f : 0f);
            fadeAnimator.setDuration(visible ? 200L : 150L);
            fadeAnimator.start();
        }
    }

    public void setSectionName(String sectionName) {
        label = sectionName;
        recyclerView.invalidate(invalidateBounds);
    }

    /**
     * Draws the background with the label beside the thumb, centred on it and kept inside the list.
     */
    public void draw(Canvas canvas, Rect thumb) {
        if (!isShowing()) {
            return;
        }
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // At 2x density popupWidth is 124 px and popupOffset is 62. Text 100 px wide gives width
        // max(124, 162) = 162, and the right edge sits 31 px left of the thumb.
        int width = Math.max(popupWidth, textBounds.width() + popupOffset);
        // The top follows the thumb centre but stays inside the list: height 1000 and centre 980
        // give 918, clamped to 876.
        int top = Math.max(0, Math.min(thumb.centerY() - popupOffset, recyclerView.getHeight() - popupWidth));
        backgroundRect.set(thumb.left - popupOffset / 2 - width, top, thumb.left - popupOffset / 2, top + popupWidth);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(Math.round(alpha * 255));
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(Math.round(alpha * 255));
        canvas.drawRoundRect(backgroundRect, popupOffset / 2f, popupOffset / 2f, backgroundPaint);
        canvas.drawText(label, backgroundRect.centerX() - textBounds.exactCenterX(), backgroundRect.centerY() - textBounds.exactCenterY(), textPaint);
        // Later invalidations repaint exactly the area drawn here.
        backgroundRect.roundOut(invalidateBounds);
    }

    /**
     * Returns whether the popup is currently showing.
     */
    public boolean isShowing() {
        // TextUtils.isEmpty is also true for null, so draw never measures a missing label.
        return alpha > 0 && !TextUtils.isEmpty(label);
    }

    @Keep
    public float getAlpha() {
        return alpha;
    }

    @Keep
    public void setAlpha(float alpha) {
        // Runs on each animation frame, repainting the bubble area each time.
        this.alpha = alpha;
        recyclerView.invalidate(invalidateBounds);
    }
}
