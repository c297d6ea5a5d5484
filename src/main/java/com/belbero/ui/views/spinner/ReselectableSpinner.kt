/*
 * An AppCompatSpinner that tells user selections apart from programmatic ones and also reports
 * reselection of the current position. Setting onItemSelectedListener installs a touch listener
 * that raises a flag, plus an item-selected listener that forwards a selection as reselected=false
 * only while that flag is set, then clears it. The setSelection overloads report (position, true)
 * when the position is already selected; setSelectionSilently skips that check. An optional
 * onClickListener can take over clicks on touch-up.
 */
package com.belbero.ui.views.spinner

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner
import com.belbero.ui.views.ViewAttrs

class ReselectableSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = ViewAttrs.spinnerStyle
) : AppCompatSpinner(context, attrs, defStyleAttr) {

    /**
     * Returning true consumes the click and skips the spinner's default click handling.
     */
    var onClickListener: (() -> Boolean)? = null

    // Set by a touch so that only user-made selections reach the listener
    private var userTouched = false

    var onItemSelectedListener: ((position: Int, reselected: Boolean) -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                setOnTouchListener { _, _ ->
                    userTouched = true
                    // Returning false lets the touch go on to onTouchEvent as usual.
                    false
                }
                setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Selections not preceded by a touch, such as those set from code, are
                        // dropped here.
                        if (userTouched) {
                            userTouched = false
                            value(position, false)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                })
            } else {
                // Clearing the listener removes both platform listeners, so no touch flag is set
                // any more.
                setOnTouchListener(null)
                setOnItemSelectedListener(null)
            }
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While onClickListener is set, touch-up is routed to performClick, and super.onTouchEvent
        // is not called for that event.
        if (event.action == MotionEvent.ACTION_UP && onClickListener != null) {
            return performClick()
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        if (onClickListener?.invoke() == true) return true
        return super.performClick()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            background.clearColorFilter()
        } else {
            // A transparent colour in CLEAR mode draws nothing, so the background disappears while
            // the spinner is disabled.
            background.setColorFilter(
                PorterDuffColorFilter(
                    Color.TRANSPARENT, PorterDuff.Mode.CLEAR
                )
            )
        }
    }

    // Selecting the already selected position is reported as a reselection
    override fun setSelection(position: Int) {
        // The check must run before super.setSelection, because afterwards the positions would
        // always match. For example, with 2 selected, setSelection(2) reports (2, true), while
        // setSelection(3) reports no reselection.
        val isSelected = selectedItemPosition == position
        super.setSelection(position)
        if (isSelected) {
            onItemSelectedListener?.invoke(position, true)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val isSelected = selectedItemPosition == position
        super.setSelection(position, animate)
        if (isSelected) {
            onItemSelectedListener?.invoke(position, true)
        }
    }

    fun setSelectionSilently(position: Int) {
        // Calling super with animate false bypasses both overrides, so no reselection callback
        // fires.
        super.setSelection(position, false)
    }
}
