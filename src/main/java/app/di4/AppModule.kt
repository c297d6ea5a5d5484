/*
 * Defines a Koin module of app-wide singletons: two registries filled from every binding of their
 * type, socket and counter handlers, shared preferences, and a config store built through
 * DataStoreRegistry. Koin creates singles lazily, so each registry collects its bindings on first
 * lookup.
 */
package app.di4

import app.chat4.CounterProvider
import app.chat4.DeeplinkLauncher
import app.chat4.SocketHandler

import app.config.ConfigStore

import app.datastore2.DataStoreRegistry

import app.deeplink.DeeplinkResolver

import app.navigation.DeeplinkNavigator
import app.navigation.DeeplinkRegistry

import android.content.SharedPreferences

import bridge.Bridge
import bridge.BridgeRegistry

import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketEventHandler

// contactinfo.ContactInfoProvider: the ContactInfo is CounterProvider itself (see app.socket.SocketModule)

import notification.InfoNotificationBridge

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

import android.preference.PreferenceManager

import app.usecase.TagUseCase

val appModule = module {
    // Collects every navigator and registers its deeplinks and, for resolvers, its schemes
    single<DeeplinkRegistry> {
        DeeplinkRegistry().also { registry ->
            getAll<DeeplinkNavigator>().forEach { navigator ->
                if (navigator.getDeeplinks().isNotEmpty()) {
                    // A navigator with no deeplinks is skipped here but can still register its
                    // schemes below if it is a resolver.
                    registry.registerNavigator(navigator.getDeeplinks(), navigator)
                }
                if (navigator is DeeplinkResolver) {
                    registry.registerParser(navigator.getSchemes(), navigator)
                }
            }
        }
    }

    // getAll matches by type, so this named launcher is also collected into the DeeplinkRegistry
    // above.
    single<DeeplinkNavigator>(named("external")) { DeeplinkLauncher() }

    single<BridgeRegistry> {
        // The named info_notification bridge declared below is collected too, because definitions
        // are read at creation time, not in file order.
        BridgeRegistry().also { collector ->
            getAll<Bridge>().forEach(collector::register)
        }
    }

    single<SharedPreferences> { PreferenceManager.getDefaultSharedPreferences(androidContext()) }

    single<TagUseCase> { TagUseCase() }
    single<CounterProvider> { CounterProvider() }
    // ContactInfoProvider resolves to the same CounterProvider singleton, so both types share one
    // instance.
    // single<ContactInfoProvider> { get<CounterProvider>() }
    single<SocketHandler> { SocketHandler() }
    // Lookups of SocketEventHandler return the SocketHandler singleton, so both types share one
    // instance.
    single<SocketEventHandler> { get<SocketHandler>() }
    single<OnlineProvider>{ OnlineProvider() }
    single<ConfigStore> {
        // Passes its lambda's json and scope to ConfigStore in swapped order, matching that
        // constructor's parameters.
        get<DataStoreRegistry>().getOrCreate("config") { context, scope, json ->
            ConfigStore(context, json, scope)
        }
    }
    single<Bridge>(named("info_notification")) { InfoNotificationBridge() }

}
