/*
 * Resets the isAnimating flag on the given FastScroller whenever an animation this listener is
 * attached to ends or is cancelled, so the scroller knows no animation is running. Start and
 * repeat events keep the adapter's empty defaults.
 */
package app.fastscroll.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.tallezo.xeroand.experimentos.views.FastScroller;

public class FastScrollerAnimatorListener extends AnimatorListenerAdapter {
    public final FastScroller scroller;

    public FastScrollerAnimatorListener(final FastScroller scroller) {
        this.scroller = scroller;
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        super.onAnimationCancel(animation);
        scroller.isAnimating = false;
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        super.onAnimationEnd(animation);
        scroller.isAnimating = false;
    }
}
