package app.ui.touch

import android.view.MotionEvent
import android.view.View
import ui.view.hideKeyboard

/**
 * A touch listener that invokes [action] when a touch is released within
 * the bounds of the observed view.
 * Keyboard behaviour:
 * - focus is requested on ACTION_DOWN
 * - keyboard is hidden on ACTION_MOVE whenever pointer leaves the view bounds
 * - keyboard is hidden with a small delay on ACTION_UP
 */
internal class TapActionTouchListener(
    private val action: () -> Unit
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.requestFocus()
            }

            MotionEvent.ACTION_MOVE -> {
                // Coordinates are relative to the view. Anything outside 0..width or 0..height
                // means the pointer has left it.
                if (event.x < 0 || event.x > v.width ||
                    event.y < 0 || event.y > v.height) {
                    v.hideKeyboard()
                }
            }

            MotionEvent.ACTION_UP -> {
                // The keyboard is hidden even when the release lands outside the view and the
                // action is skipped.
                v.hideKeyboard(200L)

                if (event.x < 0 || event.x > v.width ||
                    event.y < 0 || event.y > v.height) {
                    // Releasing outside the view consumes the event without acting, so dragging
                    // off the view cancels the tap.
                    return true
                }
                action()
            }

            else -> return false
        }
        // Down, move and up are always consumed; every other action returns false.
        return true
    }
}
