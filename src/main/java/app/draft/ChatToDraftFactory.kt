/*
 * Supplies a Koin definition function that builds the ChatToDraft cache from the expiry and size
 * values given at construction.
 */
package app.draft

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.draft.ChatToDraft
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatToDraftFactory(
    private val expireAfter: Long,
    private val maxSize: Long,
) : (Scope, ParametersHolder) -> LongKeyCache<ChatToDraft> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LongKeyCache<ChatToDraft> {
        // Scope and parameters are ignored, so the result depends only on expireAfter and maxSize.
        return createLongKeyCache(ChatToDraft::class, expireAfter, maxSize)
    }
}
