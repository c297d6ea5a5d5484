package ui

import android.view.View

/**
 * The view is disabled now and enabled again once delay milliseconds have passed.
 */
fun View.setEnabledDelayed(delay: Long) {
    isEnabled = false
    postDelayed({ isEnabled = true }, delay)
}
