/*
 * Builds the string-keyed AttachTask cache for a Koin definition from an optional size limit and
 * an optional time limit.
 */
package app.di

import app.attachment.AttachTask
import app.cache2.StringKeyCache
import app.cache2.createStringKeyCache
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CacheFactory(private val maxSize : Long = -1, private val maxTime : Long = -1) : (Scope, ParametersHolder) -> StringKeyCache<AttachTask> {

    override fun invoke(
        scope: Scope,
        parametersHolder: ParametersHolder
    ): StringKeyCache<AttachTask> {
        // Scope and parameters are ignored, and both limits default to -1 and go to
        // createStringKeyCache unchanged.
        return createStringKeyCache(
            clazz = AttachTask::class,
            capacity = maxSize,
            expirySeconds = maxTime
        )
    }
}
