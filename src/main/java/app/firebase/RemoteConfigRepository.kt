package app.firebase

import Di.N_2
import Di.a
import Di.b
import Di.c
import Di.d
import Di.e0_2
import Di.x_2
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import messaging.DataMap
import messaging.KeyValueStore

class RemoteConfigRepository(
    defaults: DataMap
) : KeyValueStore {

    private val job = b()

    private val scope: N_2 = a(e0_2.b() + job)

    private val configFlow: x_2<FirebaseRemoteConfig> = c()

    init {
        // configFlow receives the instance only after both callbacks below have run.
        scope.d {
            with(FirebaseRemoteConfig.getInstance()) {
                // Suspends until the defaults callback fires, so the second step starts after it.
                suspendCoroutine { continuation ->
                    q(defaults.values())
                        .b { continuation.resume(Unit) }
                }

                suspendCoroutine { continuation ->
                    h().f { continuation.resume(Unit) }
                }

                // getLong and getString read the instance through configFlow, so they depend on
                // this value.
                configFlow.i0(this@with)
            }
        }
    }

    override suspend fun getLong(key: String): Long {
        return configFlow.s().getLong(key)
    }

    override suspend fun getString(key: String): String {
        return configFlow.s().getString(key)
    }
}
