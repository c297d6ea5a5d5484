/*
 * Serves remote config values once a background startup sequence has set defaults and then fetched
 * and activated remote values. Readers suspend on a deferred that completes only after both steps,
 * so no read sees the instance before the defaults are in place.
 */
package app.firebase

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import messaging.DataMap
import messaging.KeyValueStore

class RemoteConfigRepository(
    defaults: DataMap
) : KeyValueStore {

    private val job = SupervisorJob()

    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + job)

    private val configFlow: CompletableDeferred<FirebaseRemoteConfig> = CompletableDeferred()

    init {
        scope.launch {
            with(FirebaseRemoteConfig.getInstance()) {
                suspendCoroutine { continuation ->
                    setDefaultsAsync(defaults.values)
                        .addOnCompleteListener { continuation.resume(Unit) }
                }

                // Resumes on completion whether the task succeeded or failed, so a failed fetch
                // still lets reads proceed with whatever values are active.
                suspendCoroutine { continuation ->
                    fetchAndActivate().addOnCompleteListener { continuation.resume(Unit) }
                }

                configFlow.complete(this@with)
            }
        }
    }

    override suspend fun getLong(key: String): Long {
        return configFlow.await().getLong(key)
    }

    override suspend fun getString(key: String): String {
        return configFlow.await().getString(key)
    }
}
