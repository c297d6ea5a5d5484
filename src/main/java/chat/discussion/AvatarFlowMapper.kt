/*
 * Cold Flow that maps each Chat from source to its avatarImage(); each collect starts a new
 * collection of source through AvatarMapCollector.
 */
package chat.discussion

import com.belbero.model.chat.Chat
import com.belbero.model.images.preset.AvatarImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AvatarFlowMapper(private val source: Flow<Chat>) : Flow<AvatarImage> {

    override suspend fun collect(collector: FlowCollector<AvatarImage>) {
        source.collect(AvatarMapCollector(collector))
    }
}
