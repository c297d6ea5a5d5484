package app.emoji.interaction

import android.view.HapticFeedbackConstants
import android.view.View
import com.belbero.model.emoji.Emoji

/**
 * View [android.view.View.OnLongClickListener] that shows an emoji preview on long-click.
 *
 * When attached to a view, a long-click triggers a long-press haptic and calls
 * [EmojiPopupInteractor.show] with the provided [emoji]. The interactor is responsible for
 * rendering (e.g., animating an overlay). If [interactor] is `null`, nothing is shown.
 *
 * ### Usage
 * ```
 * view.setOnLongClickListener(EmojiLongPressListener(interactor, emoji))
 * ```
 *
 * @property interactor The popup controller to display the emoji preview.
 * @property emoji The emoji to show when long-clicked.
 */
class EmojiLongPressListener(
    private val interactor: EmojiPopupInteractor?, private val emoji: Emoji
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        // The haptic plays even when interactor is null.
        v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        interactor?.show(emoji)
        // Returning true consumes the long-click, so no ordinary click follows the release, even
        // with a null interactor.
        return true
    }
}
