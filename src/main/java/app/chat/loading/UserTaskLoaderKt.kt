/*
 * Loads user data, and optionally online state, into user tasks. Both dependencies come lazily
 * from the Koin root scope, so OnlineProvider is only fetched when online loading is requested.
 * Inside one coroutine scope an online job and a user job run concurrently, and the function
 * returns only after both finish.
 */
package app.chat.loading

import app.di5.UserRepository
import com.belbero.socket.OnlineProvider
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import loaders.chat.UserTask
import org.koin.core.Koin
import org.koin.core.scope.Scope
import org.koin.mp.KoinPlatformTools

private fun resolveUserRepository(
    lazyRepository: Lazy<UserRepository>,
): UserRepository = lazyRepository.value

private fun resolveOnlineProvider(
    lazyProvider: Lazy<OnlineProvider>,
): OnlineProvider = lazyProvider.value

suspend fun Koin.loadUserTasks(
    tasks: List<UserTask>,
    loadFallback: Boolean,
    loadOnline: Boolean
) {
    if (tasks.isEmpty()) return

    val userRepository = lazy(mode = KoinPlatformTools.defaultLazyMode(), {
        val koinScope: Scope = this.scopeRegistry.rootScope
        koinScope.get<UserRepository>()
    })
    val onlineProvider = lazy(mode = KoinPlatformTools.defaultLazyMode(), {
        val koinScope: Scope = this.scopeRegistry.rootScope
        koinScope.get<OnlineProvider>()
    })

    coroutineScope {
        // Track online state of users whose online task is not synced yet, then preload it
        if (loadOnline) launch {
            // Only tasks whose online task is not yet online are updated and preloaded; ids are
            // deduplicated for the preload call.
            val toPreload = tasks.filter { !it.onlineTask.isOnline }
            val preloadList = toPreload.map { it.userId }.distinct()
            val onlineDataProvider = resolveOnlineProvider(onlineProvider)
            toPreload.forEach {
                // Each task gets the provider's current status for its user together with that
                // user's online value.
                it.onlineTask.updateOnline(
                    current = onlineDataProvider.isOnline(it.userId),
                    online = onlineDataProvider.online(it.userId)
                )
            }
            onlineDataProvider.preload(preloadList)
        }

        launch {
            // take(1) keeps only the first list; with tasks for users [u1, u1, u2] it asks for
            // [u1, u2], and if only u1 comes back, both u1 tasks get data.
            resolveUserRepository(userRepository).observeUsers(tasks.map { it.userId }.distinct()).take(1).collect { users ->
                tasks.forEach { task ->
                    val data = users.find { user -> user.id == task.userId }
                    if (data != null) task.setData(data)
                }
            }
            // Runs only after the user flow completes (its first list, cache first), giving placeholders to tasks the repository
            // never matched.
            if (loadFallback) {
                tasks.forEach {
                    // Tasks already filled keep their data; in the example only the u2 task gets a
                    // placeholder.
                    if (!it.hasData()) {
                        it.setData(resolveUserRepository(userRepository).createPlaceholderUser(it.userId))
                    }
                }
            }
        }
    }
}
