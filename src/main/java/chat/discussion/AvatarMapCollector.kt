/*
 * Collector used by AvatarFlowMapper that forwards each Chat it gets to the wrapped collector as
 * value.avatarImage().
 */
package chat.discussion

import com.belbero.model.chat.Chat
import com.belbero.model.images.preset.AvatarImage
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarMapCollector(
    private val collector: FlowCollector<AvatarImage>,
) : FlowCollector<Chat> {

    override suspend fun emit(value: Chat) {
        collector.emit(value = value.avatarImage())
    }
}
