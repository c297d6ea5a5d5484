/*
 * Registers the search feature's Koin bindings: a new SearchViewModel for each request, plus
 * singletons for SearchRepository, a deeplink navigator under the "global_search" qualifier, and a
 * LastChatsStore obtained from the DataStoreRegistry.
 */
package app.di8

import com.bluelinelabs.conductor.Router
import app.datastore2.DataStoreRegistry
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import org.koin.core.module.Module
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module
import repository.search.LastChatsStore
import repository.search.SearchRepository
import Dc.SearchScreen
import Dc.SearchViewModel
import searchdeeplink.EmptyDeeplink
import kotlin.reflect.KClass

val module: Module = module {
    // A factory binding means every injection site receives its own new SearchViewModel.
    factory {
        SearchViewModel()
    }

    // The qualifier keeps this navigator apart from other DeeplinkNavigator bindings, and
    // createdAtStart = false delays building it until it is first requested.
    single<DeeplinkNavigator>(
        qualifier = qualifier("global_search"),
        createdAtStart = false
    ) {
        DeeplinkHandler()
    }

    single {
        SearchRepository()
    }

    single {
        val dataStoreFactory = get<DataStoreRegistry>()
        // The store is fetched or built under the key "last_chats_store" with value type
        // List<Long>, and the lambda receives context, scope and json from the registry.
        dataStoreFactory.getOrCreate<LastChatsStore, List<Long>>(
            "last_chats_store",
        ) { context, scope, json ->
            LastChatsStore(
                context,
                json,
                scope,
            )
        }
    }
}

private class DeeplinkHandler : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Only EmptyDeeplink is matched, opening SearchScreen; any other deeplink falls through
        // the when and nothing is pushed.
        when (deeplink) {
            is EmptyDeeplink -> {
                router.pushController(SearchScreen())
            }
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            EmptyDeeplink::class,
            EmptyDeeplink::class
        )
}
