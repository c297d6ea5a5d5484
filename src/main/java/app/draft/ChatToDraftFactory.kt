package app.draft

import app.cache2.LongKeyCache
import app.cache2.create
import com.belbero.draft.ChatToDraft
import uk.ParametersHolder
import xk.Scope

/**
 * Builds the ChatToDraft cache with the expiry and size given at registration.
 */
class ChatToDraftFactory(
    private val expireAfter: Long,
    private val maxSize: Long,
) : (Scope, ParametersHolder) -> LongKeyCache<ChatToDraft> {
    /**
     * Each call creates a new cache. Singleton registration keeps it to one instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): LongKeyCache<ChatToDraft> {
        return create(ChatToDraft::class, expireAfter, maxSize)
    }
}
