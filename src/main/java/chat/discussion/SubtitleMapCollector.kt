/*
 * Maps each chat to a localized label for its kind and forwards that label.
 */
package chat.discussion

import chat.R
import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.FlowCollector
import app.navigation.BindableScreen

internal class SubtitleMapCollector(
    private val collector: FlowCollector<String>,
    private val context: BindableScreen.ControllerBinder,
) : FlowCollector<Chat> {

    override suspend fun emit(value: Chat) {
        collector.emit(
            with(context.context) {
                getString(
                    when {
                        value.archived -> R.string.archivedLabel
                        value.channel -> R.string.channelLabel
                        else -> R.string.chatLabel
                    }
                )
            }
        )
    }
}
