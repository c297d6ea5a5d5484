package chat

import app.cache2.LongKeyCache
import cache.create
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ChatListProvider(
    private val ttl: Long,
    private val limit: Long
) : (Scope, ParametersHolder) -> LongKeyCache<List<Long>> {
    /**
     * List::class is erased, so the Long element type is not checked.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): LongKeyCache<List<Long>> {
        return create(List::class, ttl, limit)
    }
}
