/*
 * Registers the Firebase- and Play-backed implementations with Koin: single instances for the
 * key-value store, token provider, updater and push repository, and a new remote-config holder for
 * each request.
 */
package app.firebase

import messaging.InAppUpdater
import messaging.KeyValueStore
import messaging.MessagingKoinComponent
import messaging.PushTokenProvider
import org.koin.dsl.module
import push.repository.PushRepository

val playModule = module {
    single<KeyValueStore> {
        RemoteConfigRepository(defaults = get())
    }
    single<PushTokenProvider> {
        MessagingTokenProvider()
    }
    factory<MessagingKoinComponent> {
        RemoteConfigHolder()
    }
    single<InAppUpdater> {
        PlayAppUpdater()
    }
    single<PushRepository> {
        PushRepository()
    }
}
