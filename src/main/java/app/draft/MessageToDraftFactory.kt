package app.draft

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import com.belbero.draft.MessageToDraft
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds the MessageToDraft cache with the expiry and size given at registration.
 */
class MessageToDraftFactory(
    private val expireAfter: Long,
    private val maxSize: Long,
) : (Scope, ParametersHolder) -> LongKeyCache<MessageToDraft> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LongKeyCache<MessageToDraft> {
        return createLongKeyCache(MessageToDraft::class, expireAfter, maxSize)
    }
}
