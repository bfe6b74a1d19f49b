/*
 * Gates both of ViewPager's touch entry points behind a flag that setEnabledSwipe changes.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose swiping can be turned off; setCurrentItem still works.
 */
public class MyViewPager extends ViewPager {
    private boolean enabledSwipe = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnabledSwipe(boolean enabledSwipe) {
        this.enabledSwipe = enabledSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When swiping is off, super is never called, so the pager never intercepts and the
        // children get every touch.
        return enabledSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that reach the pager directly are ignored too, so no drag moves the pages.
        return enabledSwipe && super.onTouchEvent(ev);
    }
}
