/*
 * Backs a workspace and account picker. Injected stores supply the current session and the stored
 * accounts, and methods turn user choices into UiAction values emitted on events for a collector
 * to handle. The fromMainScreen flag controls whether the toolbar is shown and where navigation
 * goes after picking the current workspace or logging out. Logout removes the push token, logs out
 * through the repository, then picks a route from the session that remains.
 */
package workspaces

import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import com.belbero.model.account.Account
import com.belbero.model.account.Workspace
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import app.workspaces.WorkspacesDataSource
import app.deeplink.parcel.AddAccountParcel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import messaging.KeyValueStore
import app.model.InitialRoute
import app.navigation.BaseViewModel
import org.koin.core.component.inject
import push.repository.PushRepository
import deeplinks.SwitchWorkspaceDeeplink
import deeplinks.WorkspacesDeeplink
import app.store.IdTokenStore

internal class WorkspacesViewModel(
    private val fromMainScreen: Boolean
) : BaseViewModel() {

    private val sessionService: IdTokenStore by inject()
    private val accountRepository: AccountRepository by inject()
    private val accountStore: AccountDataStore by inject()
    private val workspaceSelection: PushRepository by inject()
    private val idTokenService by inject<KeyValueStore>()

    val workspaceNavigator = WorkspacesDataSource(
        showToolbar = fromMainScreen,
        parentJob = job
    )

    /**
     * Created with no replay or buffer, so emit suspends until every current collector takes the
     * action, and actions emitted while nothing collects are dropped.
     */
    val events = MutableSharedFlow<UiAction>()

    /**
     * Emits only the first stored account of each list and skips empty lists instead of emitting
     * null.
     */
    val nonNullAccount = accountStore.data.mapNotNull {
        it.firstOrNull()
    }

    fun selectAccount(profileId: Long) = scope.launch {
        events.emit(
            DeeplinkAction(SwitchWorkspaceDeeplink(id = profileId, next = InitialRoute()))
        )
    }

    /**
     * Compares the workspace's profile id with the session's id. On a match it emits EmptyAction
     * from the main screen, otherwise it navigates to InitialRoute, and then it returns whether
     * the ids matched.
     */
    suspend fun isCurrentWorkspace(workspace: Workspace): Boolean {
        val currentWorkspace = workspace.profile.id == sessionService.firstValue().id
        if (currentWorkspace) {
            if (fromMainScreen) {
                events.emit(EmptyAction)
            } else {
                events.emit(
                    DeeplinkAction(
                        deeplink = InitialRoute()
                    )
                )
            }
        }
        return currentWorkspace
    }

    suspend fun getAccount(accountId: Long): Account? {
        return accountStore.firstValue().find { it.id == accountId }
    }

    fun shouldHideKeyboard(): Flow<Boolean> {
        // Works as follows: an empty list or one account with no workspaces gives true, and two
        // accounts give false whatever their workspaces.
        return accountStore.data.map { accounts ->
            accounts.size <= 1 && accounts.all { it.workspaces.isEmpty() }
        }
    }

    suspend fun knowledgeBaseUrl(): String? {
        return withContext(Dispatchers.IO) {
            idTokenService.getString("knowledge_base")
        }
    }

    suspend fun logout(account: Account?) {
        withContext(Dispatchers.Default) {
            // Checked before the logout call, so it uses the session as it was beforehand. A null
            // account gives false.
            val isCurrentProfileAccount = account?.workspaces?.any {
                it.profile.id == sessionService.firstValue().id
            } == true

            workspaceSelection.removePushToken(
                accountId = account?.id
            )

            val result = accountRepository.logout(
                accountId = account?.id
            )
            when (result) {
                is Result.Success -> {
                    if (account != null) {
                        workspaceNavigator.remove(
                            account = account
                        )
                    }

                    // No session left after logout: go to the add-account screen
                    val idToken = sessionService.firstValue()
                    if (idToken.jwt.isEmpty()) {
                        events.emit(DeeplinkAction(deeplink = AddAccountParcel()))
                        return@withContext
                    }

                    // Reached only while a session token remains: when the logged-out account held
                    // the current profile on the main screen, it emits EmptyAction and then opens
                    // the workspaces deeplink.
                    if (isCurrentProfileAccount && fromMainScreen) {
                        events.emit(EmptyAction)
                        events.emit(DeeplinkAction(deeplink = WorkspacesDeeplink()))
                    }
                }
                is Result.Error -> {
                    // On failure the account stays in workspaceNavigator and only a snackbar is
                    // shown.
                    events.emit(SnackbarAction(message = result.message))
                }

                else -> {}
            }
        }
    }
}
