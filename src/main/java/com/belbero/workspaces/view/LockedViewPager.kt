/*
 * A ViewPager that ignores all touches and reports that it cannot scroll horizontally. Users
 * cannot swipe between pages, and only code can change the page.
 */
package com.belbero.workspaces.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class LockedViewPager : ViewPager {

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun canScrollHorizontally(direction: Int) = false

    override fun onInterceptTouchEvent(event: MotionEvent) = false

    override fun onTouchEvent(event: MotionEvent) = false
}
