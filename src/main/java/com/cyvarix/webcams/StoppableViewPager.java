/*
 * A ViewPager that takes no touches and starts no swipe while its paging flag is off.
 */
package com.cyvarix.webcams;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off, e.g. while a full-screen image is panned.
 */
public class StoppableViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public StoppableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With paging off, false is returned without calling ViewPager, so touches go on to the
        // page's children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false here also stops ViewPager from dragging between pages.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
