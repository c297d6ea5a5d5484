package app.emoji.picker

import com.belbero.emoji.ui.EmojiContentView
import com.belbero.model.emoji.Emoji
import java.lang.ref.WeakReference

/**
 * The view is held weakly so this holder never keeps it alive.
 */
private class EmojiHolder(
    val emoji: Emoji.Custom,
    val viewRef: WeakReference<EmojiContentView>
)
