/*
 * Turns each pointer gesture on an emoji into a click or a held preview popup. After a haptic tick
 * on press, a release before the long-press timeout calls onClick, while a long press shows the
 * popup until the pointer lifts or cancels. The finally block calls hide when every gesture ends,
 * even one that never showed the popup.
 */
package app.emoji.interaction

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import com.belbero.model.emoji.Emoji

internal class EmojiClickHandler(
    private val view: View,
    private val onClick: () -> Unit,
    private val interactor: EmojiPopupInteractor,
    private val emoji: Emoji,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            try {
                // With requireUnconsumed, a down already consumed by another handler never starts
                // a gesture here.
                val e = awaitFirstDown(requireUnconsumed = true)
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val t = e.id
                val longPress = awaitLongPressOrCancellation(t)
                // Null covers both a release and a cancellation before the long-press timeout; only
                // an unconsumed release goes to onClick.
                if (longPress == null) {
                    if (currentEvent.changes.any { it.id == t && it.changedToUp() }) {
                        onClick()
                    }
                } else {
                    // A long press keeps the popup shown until the pointer is released.
                    interactor.show(emoji)
                    // Consuming the long-press change stops other handlers from reacting to it.
                    longPress.consume()
                    waitForUpOrCancellation()
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            } finally {
                interactor.hide()
            }
        }
    }
}
