/*
 * Builds plain-text previews of a message and of a user name. formatMessage writes a bracketed
 * count of files and then of images, skipping any count that is not positive, and then the message
 * text trimmed and capped at 400 characters with newlines turned into spaces. formatUser writes
 * the current user's label, the unknown-user label or the display name. The builders set a color
 * span, but both public methods return a String, which holds the text only.
 */
package app.messages

import android.content.Context
import app.R
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import com.belbero.model.message.Message
import com.belbero.model.user.User
import org.koin.core.component.KoinComponent

class MessageFormatter : KoinComponent {
    private fun appendQuantity(builder: SpannableStringBuilder, context: Context, quantity: Int, quantityId: Int) {
        // A count of zero or less adds nothing; for 3 images the output is "[3 " followed by the
        // plural text for 3 and "] ".
        if (quantity > 0) {
            builder.append("[")
            builder.append(quantity.toString())
            builder.append(" ")
            builder.append(context.getResources().getQuantityString(quantityId, quantity))
            builder.append("] ")
        }
    }

    private fun appendContent(builder: SpannableStringBuilder, content: String) {
        // The 400-character cap is applied before newlines become spaces, so each newline counts
        // toward the cap.
        builder.append(this.truncate(content).replace("\n", " ", false))
    }

    // Trims the content and keeps at most 400 characters
    private fun truncate(content: String): String {
        return content.trim().take(400)
    }

    private fun appendUser(builder: SpannableStringBuilder, context: Context, user: User?, selfId: Long) {
        if (user == null) {
            return
        } else {
            val color = ForegroundColorSpan(ContextCompat.getColor(context, R.color.user_name))
            val start = builder.length
            // An id of -1 marks a user that is not known
            builder.append(if (user.id == selfId) context.getString(R.string.you) else if (user.id == -1L) context.getString(R.string.unknown_user) else user.displayName)
            builder.setSpan(color, start, builder.length, 17)
            return
        }
    }

    fun formatMessage(context: Context, message: Message): String {
        val builder = SpannableStringBuilder()
        appendQuantity(builder, context, message.filesCount, R.plurals.files)
        appendQuantity(builder, context, message.imagesCount, R.plurals.images)
        // A message without text still gets its counts, followed by nothing.
        val content = message.text ?: ""

        appendContent(builder, content)
        return SpannedString(builder).toString()
    }

    fun formatContent(content: String): String {
        // Unlike formatMessage, newlines in the content are kept here.
        return this.truncate(content)
    }

    fun formatUser(context: Context, user: User?, selfId: Long): String {
        val builder = SpannableStringBuilder()
        appendUser(builder, context, user, selfId)
        return SpannedString(builder).toString()
    }
}
