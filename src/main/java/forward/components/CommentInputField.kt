/*
 * Bridges a RichEditText into Compose through AndroidView. The factory builds and styles the view
 * only once. The update block runs again on recomposition, so the current mention and the caller's
 * setup are reapplied to the same view instance.
 */
package forward.components

import android.text.InputType
import android.text.TextUtils
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.updatePadding
import androidx.core.widget.TextViewCompat
import app.forward.ForwardAccessibility
import app.forward.ForwardRes
import app.mention.dispatchMention
import app.phone.dpToPxInt
import app.tasks.sender.MentionHolder
import com.belbero.messenger.input.RichEditText

/**
 * AndroidView wrapping [RichEditText]. On every update the mention from [mentionHolder],
 * if there is one, is applied via [dispatchMention] before [onSetupInput] runs.
 */
@Composable
internal fun CommentInputField(
    mentionHolder: MentionHolder?,
    onSetupInput: (RichEditText) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The composition's context is used only for the hint string, while the factory builds the
    // view with its own ctx.
    val context = LocalContext.current

    AndroidView(
        factory = { ctx ->
            RichEditText(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Limits the field to five visible lines, and minHeight below keeps a 48 dp floor
                // even when it is empty.
                maxLines = 5
                TextViewCompat.setTextAppearance(this, ForwardAccessibility.COMMENT_INPUT)
                hint = context.getString(ForwardRes.FIELD_HINT)
                inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                ellipsize = TextUtils.TruncateAt.END
                minHeight = 48.dpToPxInt()
                background = null
                // Only the top and bottom padding are replaced, with 14 dp each, while left and
                // right keep their current values.
                updatePadding(
                    left = paddingLeft,
                    top = 14.dpToPxInt(),
                    right = paddingRight,
                    bottom = 14.dpToPxInt(),
                )
            }
        },
        modifier = modifier,
        update = { input ->
            mentionHolder?.let { holder ->
                input.dispatchMention(holder.mention, holder.currentUserId)
            }
            onSetupInput(input)
        },
    )
}
