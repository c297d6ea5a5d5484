/*
 * Exposes one account's data as a flow and logs that account out, reporting the outcome as one-off
 * UI actions. The account flow is filtered by id from the shared account data store. Logout
 * launches in the view model's scope: it clears the push token, calls the repository, then emits
 * either a navigation deeplink or an error snackbar on the effects flow for a collector to read.
 */
package accountsettings

import actions2.DeeplinkAction
import actions2.SnackbarAction
import actions2.UiAction
import app.deeplink.parcel.AddAccountParcel
import app.navigation.BaseViewModel
import app.store.IdTokenStore
import com.belbero.model.account.Account
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import push.repository.PushRepository
import deeplinks.WorkspacesDeeplink

internal class AccountSettingsViewModel(private val accountId: Long) : BaseViewModel() {

    /**
     * With no replay or buffer, an emit waits for current collectors and is dropped when none are
     * collecting.
     */
    private val effects = MutableSharedFlow<UiAction>()

    private val store: PushRepository by inject()

    private val accountRepository: AccountRepository by inject()

    private val pushed: AccountDataStore by inject()

    /**
     * Skips any emission whose list lacks this id, so collectors never see null.
     */
    private val accountFlow: Flow<Account> = pushed.data.mapNotNull { accounts ->
        accounts.find { it.id == accountId }
    }
    private val sessionStore: IdTokenStore by inject()

    val account: Flow<Account> get() = accountFlow

    fun logout(): Job {
        return scope.launch {
            // Runs before the logout call, so the push token is removed even when logout then
            // fails.
            store.removePushToken(accountId)

            val result = accountRepository.logout(accountId)

            if (result is Result.Success) {
                val token = sessionStore.firstValue()
                // Without a remaining session token the user is sent to add an account
                val deeplink = if (token.jwt.isEmpty()) {
                    AddAccountParcel()
                } else {
                    WorkspacesDeeplink()
                }
                getEffects().emit(DeeplinkAction(deeplink))
            } else if (result is Result.Error) {
                val errorAction = SnackbarAction(message = result.message)
                getEffects().emit(errorAction)
            }
        }
    }

    fun getEffects(): MutableSharedFlow<UiAction> {
        return effects
    }
}
