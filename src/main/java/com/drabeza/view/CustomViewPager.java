/*
 * A ViewPager whose swiping can be turned off, and whose page changes always skip the scroll
 * animation.
 */
package com.drabeza.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    private Boolean disable = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, the pager neither intercepts nor handles touches, so no swipe starts.
        return (this.disable) ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (this.disable) ? false : super.onTouchEvent(event);
    }

    public void disableScroll(Boolean disable) {
        this.disable = disable;
    }

    @Override
    public void setCurrentItem(int item) {
        // Sends the one-argument form to the non-animated jump, so a request for page 3 lands
        // there directly.
        super.setCurrentItem(item, false);
    }
}
