package app.emoji.interaction

import android.view.Gravity
import android.widget.FrameLayout
import app.navigation.NavigationActivity

/**
 * Returns an existing [EmojiPopupView] or creates, attaches, and initializes one.
 *
 * This function looks for a view with the tag [EmojiPopupView] under `contentView`. If none
 * is found, it constructs a new [EmojiPopupView], centers it, adds it as a child, and calls
 * [EmojiPopupView.g] with the container.
 *
 * @return The single popup instance for this Activity.
 */
fun NavigationActivity.getOrCreatePopup(): EmojiPopupView {
    // The tag set in EmojiPopupView's init makes this return the existing popup, keeping one per
    // activity content view.
    return contentView.findViewWithTag(EmojiPopupView::class.simpleName)
        ?: EmojiPopupView(this).apply {
            this@getOrCreatePopup.contentView.addView(
                this, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
            // g runs only for a newly created popup, after it has been added to the container.
            g(this@getOrCreatePopup.contentView)
        }
}
