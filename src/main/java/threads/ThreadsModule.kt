/*
 * Registers the threads feature's dependencies with Koin: a fresh view model for each request, a
 * named threads deeplink navigator, an unread-only flag, and a shared thread cache and repository.
 */
package threads

import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.datastore2.SimpleDataStore
import app.thread.ThreadRepository
import com.belbero.model.thread.Thread
import app.datastore2.boolStore
import app.navigation.DeeplinkNavigator
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module
import threads2.BooleanFlagSource
import threads3.ThreadsViewModel

val threadsModule = module {

    factory<ThreadsViewModel> {
        ThreadsViewModel()
    }

    single<DeeplinkNavigator>(named("threads")) { ThreadsDeeplinkHandler }

    single<BooleanFlagSource> { UnreadOnlyFilter(this) }

    // The threads tab's repository and the thread cache it reads by the class's simple name.
    single<LongKeyCache<Thread>>(named(Thread::class.simpleName ?: "")) {
        createLongKeyCache(Thread::class, 600L, 400L)
    }
    single { ThreadRepository() }
}

/**
 * Builds its boolean store once from the container's SimpleDataStore, under key unread_only with
 * default false; isEnabled returns that same store on every call.
 */
private class UnreadOnlyFilter(scope: Scope) : BooleanFlagSource {
    private val flag = scope.get<SimpleDataStore>().boolStore(
        key = "unread_only",
        defaultValue = false,
    )

    override fun isEnabled() = flag
}
