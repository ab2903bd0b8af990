/*
 * Scrolling runs on a main-looper Handler. Each run of scrollTask turns one page and posts itself
 * again while autoScroll stays true. stopAutoScroll and detaching from the window clear the flag
 * and the pending post.
 */
package com.taltanix.daijia.consumer.tcyjclient.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that turns to the next page every interval. From the last page it goes back to the
 * first, animated only when border animation is on, whatever the border mode.
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Milliseconds between turns; a new value takes effect from the next repost.
     */
    private long interval = 1500;
    private boolean borderAnimation = true;
    private boolean autoScroll;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            if (autoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps repeated starts from queuing several tasks, which would turn pages
        // faster than interval.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    public void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * The border mode does not change auto-scroll, which always goes back to the first page.
     */
    public void setSlideBorderMode(int slideBorderMode) {
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    private void scrollOnce() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With no adapter or a single page there is nothing to turn to, though the task keeps
        // reposting.
        if (count <= 1) {
            return;
        }
        int next = getCurrentItem() + 1;
        if (next < count) {
            setCurrentItem(next, true);
        } else {
            // For example, with 4 pages and index 3 showing, next is 4, which is not below count,
            // so the pager returns to index 0.
            setCurrentItem(0, borderAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping here removes the pending post, which would otherwise keep running on the main
        // looper after the view is gone.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
