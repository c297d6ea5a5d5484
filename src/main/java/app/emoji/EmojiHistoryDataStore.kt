/*
 * Exposes the current user's emoji history as a DataStore of emoji lists, backed by a shared store
 * that maps token ids to lists. Reads follow the latest id token, writes rewrite only one id's
 * entry, and addToHistory moves an emoji to the front.
 */
package app.emoji

import androidx.datastore.core.DataStore
import app.phone.isLongDefined
import app.store.IdTokenStore
import com.belbero.model.emoji.Emoji
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EmojiHistoryDataStore(
    private val scope: CoroutineScope,
    private val idTokenDataStore: IdTokenStore,
    private val emojiHistoriesDatastore: EmojiHistoryStore,
) : DataStore<List<Emoji>> {
    /**
     * Re-emits when either the token or the map changes; an id with no entry sees defaultEmojis,
     * not an empty list.
     */
    override val data: Flow<List<Emoji>> = combine(idTokenDataStore.data, emojiHistoriesDatastore.data) { idToken, histories ->
        histories[idToken.id] ?: defaultEmojis
    }

    override suspend fun updateData(transform: suspend (t: List<Emoji>) -> List<Emoji>): List<Emoji> {
        // The key comes from the token picked by findFirst with the isLongDefined check, not from
        // the latest value seen by data.
        val idToken = idTokenDataStore.findFirst { this.id.isLongDefined() }
        emojiHistoriesDatastore.updateData { oldHistories ->
            oldHistories.toMutableMap().also {
                // Other ids' entries are copied unchanged; a missing entry starts from
                // defaultEmojis, so the first write stores the defaults plus the change.
                it[idToken.id] = transform(oldHistories[idToken.id] ?: defaultEmojis)
            }
        }
        // Read back through data, so the result is keyed by the token data emits first.
        return currentData()
    }

    fun addToHistory(emoji: Emoji) {
        // Returns at once; the write runs later in scope on the IO dispatcher.
        scope.launch(Dispatchers.IO) {
            updateData { history ->
                history.toMutableList().apply {
                    // Removing first keeps a single copy: [a, b, c] with b added becomes [b, a,
                    // c], while a new d gives [d, a, b, c].
                    remove(emoji)
                    add(0, emoji)
                }.toList()
            }
        }
    }

    suspend fun currentData(): List<Emoji> {
        return data.first()
    }

    companion object {
        // Used when the current user has no stored history yet.
        internal val defaultEmojis = listOf<Emoji.System>(
            Emoji.System(":+1::skin-tone-1:", "\uD83D\uDC4D"), Emoji.System(":laughing:", "\uD83D\uDE06"),
            Emoji.System(":fire:", "\uD83D\uDD25"), Emoji.System(":thinking_face:", "\uD83E\uDD14"),
            Emoji.System(":eyes:", "\uD83D\uDC40"),
        )
    }
}
