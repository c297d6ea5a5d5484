/*
 * Unbinds a set of views by calling the loader's unbindView on each.
 */
package app.emoji.picker

import com.belbero.emoji.ui.EmojiContentView

object EmojiLoaderUtils {
    fun unbindViews(loader: EmojiLoader, views: Set<EmojiContentView>) {
        views.forEach(loader::unbindView)
    }
}
