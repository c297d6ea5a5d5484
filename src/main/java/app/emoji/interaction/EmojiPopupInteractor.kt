package app.emoji.interaction

import android.app.Dialog
import com.belbero.model.emoji.Emoji

/**
 * Interface for controlling an emoji popup UI.
 *
 * Implemented by [EmojiPopupView] (View-based UI).
 */
interface EmojiPopupInteractor {

    /**
     * Displays the popup with the given [emoji].
     *
     * @param emoji The [Emoji] to render (either custom image or system text emoji).
     */
    fun show(emoji: Emoji)

    /**
     * Hides the popup if it is currently visible.
     */
    fun hide()

    /**
     * Factory helpers to decorate an existing [EmojiPopupInteractor].
     */
    companion object {

        /**
         * Wraps a base [EmojiPopupInteractor] with dialog-awareness.
         *
         * On [show], the dialog is **hidden** so the popup appears above it; on [hide], the
         * dialog is **shown** again. If [hide] is called without a prior [show], it no-ops.
         *
         * @param interactor The underlying interactor that actually renders the popup.
         * @param dialog The dialog that should be hidden/shown around popup usage.
         */
        fun wrapWithDialog(interactor: EmojiPopupInteractor, dialog: Dialog): EmojiPopupInteractor {
            return DialogEmojiInteractor(dialog, interactor)
        }

        /**
         * [EmojiPopupInteractor] that coordinates a [Dialog] with an underlying [EmojiPopupInteractor].
         *
         * Tracks a simple `dismissed` flag to avoid unbalanced dialog show/hide calls.
         */
        private class DialogEmojiInteractor(
            private val dialog: Dialog, private val interactor: EmojiPopupInteractor
        ) : EmojiPopupInteractor {

            /**
             * True from show until the matching hide; it lets hide restore the dialog only once.
             */
            private var dismissed: Boolean = false
            override fun show(emoji: Emoji) {
                // The dialog is hidden before the popup is shown so it does not cover the popup.
                dialog.hide()
                interactor.show(emoji)
                // Repeated show calls keep this true, so a single hide restores the dialog.
                dismissed = true
            }

            override fun hide() {
                // Without a prior show, hide does nothing, not even calling interactor.hide.
                if (dismissed) {
                    interactor.hide()
                    // The popup is hidden first, then the dialog comes back.
                    dialog.show()
                    dismissed = false
                }
            }
        }
    }
}
