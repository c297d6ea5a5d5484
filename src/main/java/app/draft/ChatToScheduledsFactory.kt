/*
 * Supplies a Koin definition function that builds the ChatToScheduleds cache from the expiry and
 * size values given at construction.
 */
package app.draft

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.draft.ChatToScheduleds
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatToScheduledsFactory(
    private val expireAfter: Long,
    private val maxSize: Long,
) : (Scope, ParametersHolder) -> LongKeyCache<ChatToScheduleds> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LongKeyCache<ChatToScheduleds> {
        // Scope and parameters go unused, so callers may resolve this with null parameters.
        return createLongKeyCache(ChatToScheduleds::class, expireAfter, maxSize)
    }
}
