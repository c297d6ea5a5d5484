/*
 * Koin definition that builds a cache of Long lists through createLongKeyCache, using the
 * constructor's ttl and limit; the scope and parameters are ignored.
 */
package chat

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatListProvider(
    private val ttl: Long,
    private val limit: Long
) : (Scope, ParametersHolder) -> LongKeyCache<List<Long>> {
    override fun invoke(scope: Scope, params: ParametersHolder): LongKeyCache<List<Long>> {
        // List::class carries no element type, so the result is cast to the List<Long> cache.
        return createLongKeyCache(List::class, ttl, limit) as LongKeyCache<List<Long>>
    }
}
