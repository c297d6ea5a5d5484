package app.emoji.interaction

import android.view.Gravity
import android.widget.FrameLayout
import app.navigation.NavigationActivity

/**
 * Returns an existing [EmojiPopupView] or creates, attaches, and initializes one.
 *
 * This function looks for a view with the tag [EmojiPopupView] under `contentView`. If none
 * is found, it constructs a new [EmojiPopupView], centers it, adds it as a child, and calls
 * [EmojiPopupView.setupWith] with the container.
 *
 * @return The single popup instance for this Activity.
 */
fun NavigationActivity.getOrCreatePopup(): EmojiPopupView {
    // The tag set in EmojiPopupView's init makes this return the existing popup, keeping one per
    // activity content view.
    return getContentView().findViewWithTag(EmojiPopupView::class.simpleName)
        ?: EmojiPopupView(this).apply {
            this@getOrCreatePopup.getContentView().addView(
                this, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
            // setupWith runs only for a newly created popup, after it has been added to the container.
            setupWith(this@getOrCreatePopup.getContentView())
        }
}
