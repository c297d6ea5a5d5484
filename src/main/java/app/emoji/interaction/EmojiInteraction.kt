/*
 * Attaches the emoji gesture handler to a modifier, building one handler for each combination of
 * view, callback, interactor and emoji.
 */
package app.emoji.interaction

import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import com.belbero.model.emoji.Emoji

internal fun Modifier.bindEmojiInteraction(
    emoji: Emoji,
    interactor: EmojiPopupInteractor,
    onClick: () -> Unit,
): Modifier = composed {
    val view = LocalView.current
    val input = remember(view, onClick, interactor, emoji) {
        EmojiClickHandler(view, onClick, interactor, emoji)
    }
    // The same keys restart the pointer-input coroutine, so a changed emoji or callback drops any
    // gesture in progress.
    this.pointerInput(emoji, interactor, onClick, block = input)
}
