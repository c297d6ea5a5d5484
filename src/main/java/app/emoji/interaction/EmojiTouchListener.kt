package app.emoji.interaction

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View

/**
 * View [android.view.View.OnTouchListener] that hides the emoji preview when the user stops pressing.
 *
 * On **ACTION_UP** or **ACTION_CANCEL**, the listener performs a light haptic tick and calls
 * [EmojiPopupInteractor.hide]. On **ACTION_DOWN**, the same haptic tick is performed.
 * The touch is **not consumed** (always returns `false`) so default click/long-click logic remains intact.
 *
 * ### Usage
 * ```
 * view.setOnTouchListener(EmojiTouchListener(interactor))
 * ```
 *
 * @property interactor The popup controller used to hide the emoji preview.
 */
class EmojiTouchListener(
    private val interactor: EmojiPopupInteractor?
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // Runs on every release or cancel, with or without a preceding long-press, so hide
                // may be called when nothing is shown.
                interactor?.hide()
            }
        }
        // Not consuming the event leaves the view's own handling free to detect the long-press
        // that shows the popup.
        return false
    }
}
