/*
 * Supplies a Koin definition function that builds the MessageToScheduleds cache, working the same
 * way as the factory classes.
 */
package app.draft

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.draft.MessageToScheduleds
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MessageToScheduledsDefinition(
    private val expireAfter: Long,
    private val maxSize: Long,
) : (Scope, ParametersHolder) -> LongKeyCache<MessageToScheduleds> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LongKeyCache<MessageToScheduleds> {
        // Only expireAfter and maxSize shape the cache; scope and parameters are never read.
        return createLongKeyCache(MessageToScheduleds::class, expireAfter, maxSize)
    }
}
