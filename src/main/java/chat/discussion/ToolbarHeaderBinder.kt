/*
 * Collector that writes a chat's name and kind label into the toolbar; a null chat, sent while the
 * app bar is expanded, clears both the title and the subtitle.
 */
package chat.discussion

import bindings.ViewBinder
import chat.R
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.FlowCollector
import app.navigation.BindableScreen

internal class ToolbarHeaderBinder(
    private val toolbar: ViewBinder<MaterialToolbar>,
    private val context: BindableScreen.ControllerBinder,
) : FlowCollector<Chat?> {

    override suspend fun emit(chat: Chat?) {
        toolbar.view.title = chat?.name
        toolbar.view.subtitle = chat?.let {
            context.context.getString(
                when {
                    chat.archived -> R.string.archivedLabel
                    chat.channel -> R.string.channelLabel
                    else -> R.string.chatLabel
                }
            )
        }
    }
}
