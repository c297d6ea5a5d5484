package app.emoji.picker

import com.belbero.emoji.ui.EmojiContentView
import com.belbero.model.emoji.Emoji
import java.lang.ref.WeakReference

/**
 * A queued Custom emoji waiting for a load slot, paired with a weak reference to its target view.
 * The view is held weakly so this holder never keeps it alive.
 */
data class EmojiHolder(val emoji: Emoji.Custom, val viewRef: WeakReference<EmojiContentView>)
