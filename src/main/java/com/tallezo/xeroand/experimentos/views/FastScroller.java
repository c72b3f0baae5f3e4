/*
 * Draws a thumb at the right edge of a FastScrollRecyclerView, placed from the list's scroll
 * offset, and lets a drag that starts on it move the list by item position while the popup shows
 * that position's section name. A vertical scroll calls show, which cancels any pending hide and
 * fades alpha toward 1. When scrolling goes idle, hideLater posts hideRunnable 1500 ms ahead, and
 * it fades to 0 unless a drag is under way. Each fade is a 200 ms ValueAnimator that writes alpha
 * and invalidates the list, whose draw calls draw here to rebuild the thumb bounds and paint the
 * thumb and popup. On ACTION_DOWN, onInterceptTouchEvent decides whether the gesture is a drag;
 * while it returns true, RecyclerView sends the rest of the gesture to onTouchEvent.
 */
package com.tallezo.xeroand.experimentos.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.fastscroll.animation.FastScrollerAnimatorListener;
import app.fastscroll.callback.FastScrollerVisibilityListener;

/**
 * Draws a thumb at the list's right edge at its scroll position. Pressing the thumb and dragging
 * scrolls the list and shows the popup with the section name under it. The thumb fades in while
 * the list scrolls and out a moment after it stops.
 */
public class FastScroller implements FastScrollerVisibilityListener, RecyclerView.OnItemTouchListener {

    /**
     * The owning list, used for its size and scroll metrics, as the host that hideRunnable is
     * posted on, and to repaint.
     */
    public FastScrollRecyclerView recyclerView;
    public FastScrollPopup popup;
    public Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Rect thumbBounds = new Rect();
    public int thumbWidth;
    public int thumbHeight;
    public int touchWidth;
    /**
     * Visibility from 0 to 1, turned into paint alpha in draw. It starts at 0, so the thumb is
     * invisible until the first show.
     */
    public float alpha;
    public boolean isAnimating;
    /**
     * Set only on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. onInterceptTouchEvent
     * returns it, which keeps the whole gesture with the scroller.
     */
    public boolean dragging;

    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // While the finger is still on the thumb the pending hide does nothing. The ACTION_UP
            // path posts it again through hideLater.
            if (!dragging) {
                hide();
            }
        }
    };

    public FastScroller(Context context, FastScrollRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        popup = new FastScrollPopup(context.getResources(), recyclerView);
        // Sizes are given in dp and rounded to pixels; at density 2, 8 dp becomes 16 px and 48 dp
        // becomes 96 px.
        thumbWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.getResources().getDisplayMetrics()));
        thumbHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()));
        // The grab strip is 48 dp wide while the thumb is only 8 dp wide, so a touch near the edge
        // need not land on the thin bar itself.
        touchWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()));
        thumbPaint.setColor(0xff4578cd);
        // As an item touch listener, the scroller sees each touch before the list's children and
        // its own scrolling do.
        recyclerView.addOnItemTouchListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only vertical movement shows the thumb.
                if (dy != 0) {
                    show();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    hideLater();
                }
            }
        });
    }

    @Override
    public void show() {
        // Cancels a queued hide so that it cannot undo this show.
        recyclerView.removeCallbacks(hideRunnable);
        fade(1f);
    }

    @Override
    public void hide() {
        fade(0f);
    }

    public void hideLater() {
        // Removing before posting keeps at most one hide queued, and each idle restarts the 1500
        // ms wait.
        recyclerView.removeCallbacks(hideRunnable);
        recyclerView.postDelayed(hideRunnable, 1500);
    }

    /**
     * A new fade begins only once the last one has stopped (FastScrollerAnimatorListener).
     */
    public void fade(float target) {
        // A fade asked for while another is running is dropped, not queued.
        if (isAnimating || alpha == target) {
            return;
        }
        isAnimating = true;
        // Starts from the current alpha, so the fade continues from wherever the last one stopped.
        ValueAnimator animator = ValueAnimator.ofFloat(alpha, target);
        animator.setDuration(200L);
        animator.addUpdateListener(animation -> {
            alpha = (float) animation.getAnimatedValue();
            recyclerView.invalidate();
        });
        animator.addListener(new FastScrollerAnimatorListener(this));
        animator.start();
    }

    /**
     * The thumb's top follows the list's scroll offset over its scrollable range.
     */
    public void updateThumb() {
        // Scrollable distance is content height minus visible height. With content 5000 and height
        // 1000, range is 4000 and an offset of 2000 gives fraction 0.5; with a 96 px thumb, top is
        // round(0.5 × 904) = 452. When the content fits, range is 0 or less and the thumb stays at
        // the top.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.getHeight();
        float fraction = range > 0 ? recyclerView.computeVerticalScrollOffset() / (float) range : 0f;
        int top = Math.round(fraction * (recyclerView.getHeight() - thumbHeight));
        thumbBounds.set(recyclerView.getWidth() - thumbWidth, top, recyclerView.getWidth(), top + thumbHeight);
    }

    public void draw(Canvas canvas) {
        // Bounds are rebuilt on each draw, so the thumb follows the scroll without tracking it
        // separately.
        updateThumb();
        thumbPaint.setAlpha(Math.round(alpha * 255));
        canvas.drawRect(thumbBounds, thumbPaint);
        popup.draw(canvas, thumbBounds);
    }

    /**
     * Moves the list to the position at y's share of its height and labels the popup with it.
     */
    public void scrollTo(float y) {
        // This needs an adapter that implements SectionedAdapter and a LinearLayoutManager,
        // because both casts below depend on them.
        int count = recyclerView.getAdapter().getItemCount();
        // Clamping maps touches above or below the list to its first or last item. For example, y
        // 500 of height 1000 with 700 items gives fraction 0.5 and position 350.
        float fraction = Math.max(0f, Math.min(1f, y / recyclerView.getHeight()));
        // With fraction 1 the product equals count, so min pulls it back to the last index; 700
        // becomes 699.
        int position = Math.min(count - 1, (int) (fraction * count));
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        popup.setSectionName(((FastScrollRecyclerView.SectionedAdapter) recyclerView.getAdapter()).getSectionName(position));
        recyclerView.invalidate();
    }

    /**
     * Takes the gesture when it starts on the thumb's edge strip, while fast scrolling is enabled.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Brings the bounds up to date in case the list scrolled after the last draw.
            updateThumb();
            // The touch must fall inside the right-hand strip touchWidth wide and within the
            // thumb's vertical span, and only while fast scrolling is enabled.
            dragging = recyclerView.fastScrollEnabled
                    && event.getX() >= recyclerView.getWidth() - touchWidth
                    && event.getY() >= thumbBounds.top && event.getY() <= thumbBounds.bottom;
            if (dragging) {
                show();
                popup.setVisible(true);
            }
        }
        // Returning false leaves the gesture to the list's normal scrolling.
        return dragging;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            scrollTo(event.getY());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Cleared before hideLater, so the queued runnable really hides the thumb.
            dragging = false;
            popup.setVisible(false);
            hideLater();
        }
    }

    /**
     * Requests from children to stop interception are ignored, so a drag once taken stays with the
     * scroller.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
