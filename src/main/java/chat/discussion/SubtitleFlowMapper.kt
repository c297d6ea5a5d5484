/*
 * Cold Flow of header subtitle labels: each collect runs source through SubtitleMapCollector,
 * which resolves strings with the binder's Context.
 */
package chat.discussion

import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.navigation.BindableScreen

internal class SubtitleFlowMapper(
    private val source: Flow<Chat>,
    private val context: BindableScreen.ControllerBinder,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SubtitleMapCollector(collector, context))
    }
}
