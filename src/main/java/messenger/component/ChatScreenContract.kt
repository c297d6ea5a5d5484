package messenger.component

import actions2.DeeplinkAction
import actions2.IntentAction
import actions2.NoOpAction
import actions2.UiAction
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.style.URLSpan
import app.R
import app.extensions.android.copyToClipboard
import app.markup.LinkSpan2
import app.markup.MentionSpan
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * A screen that lists chat messages (the chat, threads, important and search screens): what a tap
 * or a long press on a span of a message's text (a link or a chat mention) turns into.
 */
interface ChatScreenContract {

    /**
     * A chat mention opens that chat and a link opens in the browser; any other span gives
     * NoOpAction, which the screens ignore.
     */
    fun createSpanAction(context: Context, span: Any, text: String): UiAction = when (span) {
        is MentionSpan -> DeeplinkAction(PlainChatDeeplink(span.chatId))
        is LinkSpan2 -> IntentAction(Intent(Intent.ACTION_VIEW, Uri.parse(span.url)))
        is URLSpan -> IntentAction(Intent(Intent.ACTION_VIEW, Uri.parse(span.url)))
        else -> NoOpAction
    }

    /**
     * Shows a menu for the span (open or copy its text) and completes with what was chosen: the
     * span's action for open, NoOpAction after copying or when the menu is dismissed.
     */
    fun createSpanRequest(context: Context, span: Any, text: String): Deferred<UiAction> {
        val result = CompletableDeferred<UiAction>()
        MaterialAlertDialogBuilder(context)
            .setTitle(text)
            .setItems(arrayOf(context.getString(R.string.open), context.getString(R.string.copy_raw))) { _, which ->
                if (which == 0) {
                    result.complete(createSpanAction(context, span, text))
                } else {
                    context.copyToClipboard(text)
                    result.complete(NoOpAction)
                }
            }
            .setOnCancelListener { result.complete(NoOpAction) }
            .show()
        return result
    }
}
