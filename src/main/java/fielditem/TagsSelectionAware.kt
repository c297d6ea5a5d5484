package fielditem

import com.belbero.model.properties.Property
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow

/**
 * A field row that shows the tags picked for one property: the ids picked, whether they can be
 * changed, the channel its selections go through, and messages about them.
 */
interface TagsSelectionAware<T> {
    val property: Property
    val enabled: Flow<Boolean>
    val events: Channel<T>

    fun getTagIds(): List<Long>

    fun onMessage(message: String)
}
