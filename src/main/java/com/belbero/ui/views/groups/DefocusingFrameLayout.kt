/*
 * Clears the keyboard when the user touches outside the field being edited. The layout takes focus
 * before its descendants, so it can hold focus itself. On each intercepted touch, if some
 * descendant has focus, the touch is hit-tested in screen coordinates against the view tree. The
 * keyboard stays when the touch lands on an EditText or inside the focused view.
 */
package com.belbero.ui.views.groups

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputLayout
import ui.view.hideKeyboard

@SuppressLint("ClickableViewAccessibility")
class DefocusingFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Returns the first child, in child order, whose bounds hold the touch. For a TextInputLayout
     * it returns the layout's edit text. For any other ViewGroup it returns whatever the recursion
     * finds, even null, without trying the later siblings.
     */
    private fun findTouchedView(v: ViewGroup, event: MotionEvent): View? {
        for (i in 0 until v.childCount) {
            val curChildView = v.getChildAt(i)
            val isInside = curChildView.isTouchInside(event)
            val isTextInputLayout = curChildView is TextInputLayout
            val isViewGroup = curChildView is ViewGroup

            if (isInside && isTextInputLayout) {
                return curChildView.editText
            } else if (isInside && isViewGroup) {
                return findTouchedView(curChildView, event)
            } else if (isInside) {
                return curChildView
            }
        }
        return null
    }

    private fun View.isTouchInside(event: MotionEvent): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]

        // The bounds come from the screen position plus the measured size, and they are compared
        // against the raw screen coordinates of the event.
        val rect = Rect(x, y, x + measuredWidth, y + measuredHeight)
        return rect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // If focus rests on this layout itself, or nothing has focus, no hit test is done.
        findFocus()?.takeIf { it != this }?.let { curFocusView ->
            val touchedView = findTouchedView(this, ev)

            if (touchedView != null && touchedView is EditText) {
                return super.onInterceptTouchEvent(ev)
            } else if (curFocusView.isTouchInside(ev)) {
                // A touch inside the focused view passes to the children untouched and leaves the
                // keyboard open.
                return false
            }
            // The keyboard is hidden but focus is not moved, and the event still goes on to the
            // default intercept logic.
            curFocusView.hideKeyboard()
        }
        return super.onInterceptTouchEvent(ev)
    }
}
