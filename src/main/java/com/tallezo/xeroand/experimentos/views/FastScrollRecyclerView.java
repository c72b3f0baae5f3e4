package com.tallezo.xeroand.experimentos.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with a FastScroller drawn over the list; while enabled the scroller sees touches
 * first.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Adapters give the label the popup shows for a position.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    public FastScroller scroller;
    public boolean fastScrollEnabled = true;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new FastScroller(context, this);
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (fastScrollEnabled) {
            scroller.draw(canvas);
        }
    }
}
