/*
 * Decides where the app navigates at startup and clears local state on logout. login checks the
 * stored JWT, picks an active workspace profile if none is set, preloads chats, then fetches
 * bootstrap data and maps the result to a navigation action. The IdTokenStore is shared state:
 * clearActiveUser writes id -1, which login treats as no chosen profile. logout clears caches and
 * data stores and returns NoOpAction if any step throws.
 */
package com.belbero.main.screen

import actions2.DataAction
import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.NoOpAction
import actions2.UiAction
import app.deeplink.parcel.AddAccountParcel
import android.util.Base64
import app.cache2.LongKeyCache
import com.belbero.model.DataEnvelope
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import app.config.Config
import datapoint.Result
import app.datastore2.DataStoreRegistry
import deeplinks.WorkspacesDeeplink
import discussions.repository.preloadChats
import app.json.joda.createJson
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import logging.Logger
import messaging.PushTokenProvider
import app.navigation.BaseViewModel
import org.koin.core.component.inject
import app.repository2.BootstrapRepository
import app.model.BlockingInfo
import app.model.InitialRoute
import app.store.IdTokenStore

class BootstrapViewModel : BaseViewModel() {
    /**
     * Expected payload shape inside a DataEnvelope; it is decoded only to test that the token is
     * current, and the decoded value is discarded.
     */
    @Serializable
    class JwtInternals(
        @SerialName("account_ids")
        val accountIds: List<Long>,
    )

    private val accountRepository by inject<AccountRepository>()
    private val authService by inject<BootstrapRepository>()
    private val remoteService by inject<IdTokenStore>()
    private val accountStore by inject<AccountDataStore>()

    private val uiState by inject<PushTokenProvider>()

    /**
     * The fetch result is returned only after Config.awaitUpdate finishes, whether the fetch
     * succeeded or failed.
     */
    private suspend fun bootstrap(): Result<Bootstrap> {
        return authService
            .fetchBootstrap()
            .also { Config.awaitUpdate() }
    }

    private suspend fun checkJwt(jwt: String) {
        withContext(Dispatchers.IO) {
            // Any failure counts as an old token and triggers updateWorkspaces: no second
            // dot-separated segment, invalid Base64, or JSON that does not match. An empty JWT
            // skips the check and is never refreshed here.
            runCatching {
                if (jwt.isNotEmpty()) {
                    val body = jwt
                        .split(".")[1]
                        .let { Base64.decode(it, Base64.URL_SAFE) }
                        .toString(StandardCharsets.UTF_8)

                    createJson().decodeFromString<DataEnvelope<JwtInternals>>(body)
                }
            }.onFailure {
                Logger.e(it, "Old JWT detected, updating")

                accountRepository.updateWorkspaces()
            }
        }
    }

    suspend fun clearActiveUser() {
        // An id of -1 marks that no profile is active, which makes login choose one again.
        remoteService.updateData { it.copy(id = -1) }
    }

    suspend fun login(): UiAction {
        val idToken = remoteService.firstValue()

        idToken.also { checkJwt(it.jwt) }

        // The token is read again so that any change made during the JWT check is seen.
        var token = remoteService.firstValue()
        val accounts = accountStore.firstValue()

        // Workspaces of all accounts are merged. For example, accounts with 1 and 2 workspaces
        // give 3, so no profile is picked automatically.
        val workspaces =
            buildList {
                accounts.forEach { add(it.workspaces) }
            }.flatten()

        if (token.jwt.isEmpty()) {
            return DeeplinkAction(AddAccountParcel())
        }

        if(token.id == -1L) {
            // The unsupported-email check runs before the unset-name check, and each applies only
            // when exactly one account exists.
            if (accounts.size == 1 && accounts.first().hasUnsupportedEmail()) {
                return DeeplinkAction(WorkspacesDeeplink(accounts.first().id))
            }

            if (accounts.size == 1 && accounts.first().hasUnsetName()) {
                return DeeplinkAction(WorkspacesDeeplink())
            }

            // With zero or several workspaces the user must choose. With exactly one, its profile
            // id becomes active and the token is re-read.
            if (workspaces.size != 1) {
                return DeeplinkAction(WorkspacesDeeplink())
            }

            remoteService.updateData { it.copy(id = workspaces.first().profile.id) }
            token = remoteService.firstValue()
        }

        val workspace = accounts.firstOrNull { user -> user.workspaces.any { it.profile.id == token.id } }
            ?.workspaces?.firstOrNull { it.profile.id == token.id }

        // If no workspace matches the token id, workspace is null and this name check is skipped.
        if (workspace != null && workspace.profile.name.isNullOrEmpty()) {
            return DeeplinkAction(WorkspacesDeeplink())
        }

        preloadChats(scope, getKoin())

        // Server errors with code 500 or above show the in-progress state. Any other error
        // continues to InitialRoute, the same as a success with no blocking info.
        return when (val result = bootstrap()) {
            is Result.Success -> {
                val blocking = result.value.profile.blocking

                if (blocking == null) {
                    DeeplinkAction(InitialRoute())
                } else {
                    DeeplinkAction(BlockingInfo(blocking))
                }
            }

            is Result.Error if result.code >= 500 -> DataAction("works_in_progress")

            else -> {
                DeeplinkAction(InitialRoute())
            }
        }
    }

    suspend fun logout(): UiAction {
        return withContext(Dispatchers.Default) {
            // Each cleanup step runs in order. The first exception is logged, the remaining steps
            // are skipped, and the result becomes NoOpAction instead of EmptyAction.
            runCatching {
                uiState.setEnabled(false)

                getKoin()
                    .getAll<LongKeyCache<*>>()
                    .forEach { it.clear() }

                getKoin()
                    .get<DataStoreRegistry>()
                    .clear()

                Config.refresh()
                EmptyAction
            }.onFailure { Logger.d(it) }
                .getOrElse { NoOpAction }
        }
    }
}
