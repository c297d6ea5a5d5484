/*
 * Shows a message's status as an icon, and hides the view when none of the status flags 2, 4 or 8
 * is set.
 */
package co.quateto.messenger.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.chat.interaction.MessageStatusDrawables
import app.chat.tasks.hasAnyFlag
import app.chat.tasks.hasFlag

class MessageStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {
    fun updateStatus(messageFlag: Int) {
        // 14 covers the flags 2, 4 and 8 checked below
        visibility = if (messageFlag.hasAnyFlag(14)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        when {
            // The order of these checks sets priority when several flags are set: 2 wins over 8,
            // and 8 wins over 4. For example, flags 6 (2 and 4) show the received icon.
            messageFlag.hasFlag(2) -> setImageResource(MessageStatusDrawables.received)
            messageFlag.hasFlag(8) -> setImageResource(MessageStatusDrawables.blocked)
            messageFlag.hasFlag(4) -> setImageResource(MessageStatusDrawables.sent)
            else -> clearImage()
        }
    }

    /**
     * Clears both the drawable and the resource id, so no earlier status icon stays visible on a
     * reused view.
     */
    fun clearImage() {
        setImageDrawable(null)
        setImageResource(0)
    }
}
