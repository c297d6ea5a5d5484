/*
 * Renders a MessagePreview in two forms: a SpannedString for View-based text, colored with a color
 * resource, and an AnnotatedString for Compose, colored with the theme's primary color. Both map
 * Unavailable and Deleted to fixed string resources. Both turn Text into an optional colored
 * author name and ": ", then the message text. A new preview case has to be added to both when
 * statements.
 */
package app.messages

import android.content.Context
import app.R
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.core.content.ContextCompat
import com.belbero.model.message.MessagePreview

fun MessagePreview.toSpannedString(context: Context, withAuthor: Boolean = true): SpannedString {
    val text = SpannableStringBuilder()

    when (this) {
        MessagePreview.Unavailable -> {
            text.append(context.getString(R.string.unavailable_message))
        }

        is MessagePreview.Deleted -> {
            text.append(context.getString(R.string.deleted_message))
        }

        is MessagePreview.Text -> {
            // The author prefix appears only when withAuthor is set and the name is not blank;
            // otherwise the text stands alone.
            if (!user.isNullOrBlank() && withAuthor) {
                val color = ForegroundColorSpan(ContextCompat.getColor(context, R.color.user_name))
                val start = text.length
                text.append(user)
                // The span covers just the name, so the ": " appended next stays uncolored.
                text.setSpan(color, start, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                text.append(": ")
            }
            text.append(this.text)
        }
    }

    return SpannedString(text)
}

/**
 * Composable because it reads LocalContext and MaterialTheme, so it can only be called during
 * composition.
 */
@Composable
fun MessagePreview.format(withAuthor: Boolean = true): AnnotatedString {
    return buildAnnotatedString {
        // this@format names the preview, since plain this inside the builder block is the
        // AnnotatedString builder.
        when (val preview = this@format) {
            MessagePreview.Unavailable -> {
                append(LocalContext.current.getString(R.string.unavailable_message))
            }

            is MessagePreview.Deleted -> {
                append(LocalContext.current.getString(R.string.deleted_message))
            }

            is MessagePreview.Text -> {
                if (!preview.user.isNullOrBlank() && withAuthor) {
                    val index = pushStyle(SpanStyle(color = MaterialTheme.colorScheme.primary))
                    // The finally block pops the style even if the append throws, keeping the
                    // builder's style stack balanced.
                    try {
                        append(preview.user)
                    } finally {
                        pop(index)
                    }
                    append(": ")
                }
                append(preview.text)
            }
        }
    }
}
