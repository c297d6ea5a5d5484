/*
 * Switches the user to another workspace: the new id is stored, the previous workspace's caches
 * are dropped, the bootstrap is fetched again, and one navigation event is emitted.
 * dropWorkspaceCaches is a Koin extension, so any Koin component can call it.
 */
package workspace.screen.select

import actions2.DeeplinkAction
import actions2.UiAction
import app.cache2.LongKeyCache
import app.config.Config
import app.deeplink.Deeplink
import app.di5.UserRepository
import app.model.BlockingInfo
import app.navigation.BaseViewModel
import app.repository2.BootstrapRepository
import app.store.IdTokenStore
import app.user.defaults.ProfileRepository
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.OnlineProvider
import com.belbero.socket.SocketClient
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import melvezo.FolderRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import repository.search.SearchRepository

internal class SwitchWorkspaceViewModel : BaseViewModel() {

    private val bootstrapRepository: BootstrapRepository by inject()
    private val navigator: IdTokenStore by inject()
    /**
     * With no replay or buffer, emit suspends until each current collector takes the event, and an
     * event emitted with no collector is lost.
     */
    val events: MutableSharedFlow<UiAction> = MutableSharedFlow()

    /**
     * Returns the fetch result only after Config.awaitUpdate completes, so callers see the result
     * and the updated config together.
     */
    private suspend fun bootstrap(): Result<Bootstrap> {
        val result = bootstrapRepository.fetchBootstrap(true)
        Config.awaitUpdate()
        return result
    }

    fun switchWorkspace(workspaceId: Long, deeplink: Deeplink) = scope.launch {
        // The id is stored before the caches are dropped and the bootstrap is fetched, so both of
        // those steps come after the switch.
        navigator.updateData { it.copy(id = workspaceId) }
        dropWorkspaceCaches()

        // A successful bootstrap whose profile has blocking info sends the user to that block;
        // otherwise, and on any failed result, the given deeplink is used.
        events.emit(
            when (val result = bootstrap()) {
                is Result.Success -> result.data.profile.blocking
                    ?.let { DeeplinkAction(BlockingInfo(it)) }
                    ?: DeeplinkAction(deeplink)

                else -> DeeplinkAction(deeplink)
            }
        )
    }
}

/** Drops what the app keeps of the previous workspace: on a switch of workspace, and on signing in to another account's. */
internal suspend fun KoinComponent.dropWorkspaceCaches() {
    // Drop everything cached for the previous workspace
    getKoin().getAll<LongKeyCache<*>>().forEach { it.clear() }
    // Each join waits for its eviction to finish, so folders are cleared before the second data
    // point is evicted.
    get<FolderRepository>().run { foldersDataPoint.evictAll().join(); melveZoDataPoint.evictAll().join() }

    get<ProfileRepository>().invalidateEmployees()
    get<SearchRepository>().clearCache()
    get<ChatRepository>().invalidateJalreNex()
    get<UserRepository>().clearCaches()

    // The socket is closed and the online provider reset last, after every cache above is cleared.
    getKoin().get<SocketClient>().closeSocket()
    getKoin().get<OnlineProvider>().clearAndSetNew()
}
