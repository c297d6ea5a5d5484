/*
 * Holds the legal-consent screen state for one account. On creation it loads the terms and privacy
 * URLs from a key-value store into uiState. The setters record the user's toggles, and accept()
 * saves the mail choice through the account repository and reports the outcome on events.
 */
package app.legal

import account.LegalState
import actions2.DataAction
import actions2.ToastAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.workspaces.ViewIdRes
import com.belbero.repository.account.AccountRepository
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import messaging.KeyValueStore
import org.koin.core.component.inject

internal class LegalViewModel(
    private val accountId: Long
) : BaseViewModel() {
    private val accountRepository by inject<AccountRepository>()
    private val documentService by inject<KeyValueStore>()
    val uiState = MutableStateFlow(
        LegalState.empty
    )
    /**
     * Has no replay or buffer, so an event emitted while nothing collects is dropped.
     */
    val events = MutableSharedFlow<UiAction>()

    init {
        // Both loads run as separate coroutines in no fixed order, and update applies each copy
        // atomically so neither lost its field; a missing key gives an empty URL.
        scope.launch {
            val url = documentService.getString("terms_of_service")
            uiState.update { it.copy(termsOfServiceURL = url.orEmpty()) }
        }

        scope.launch {
            val url = documentService.getString("privacy_policy")
            uiState.update { it.copy(privacyPolicyURL = url.orEmpty()) }
        }
    }

    suspend fun accept() {
        // Only hasAcceptedMail is sent. A result that is neither Success nor Error emits nothing.
        val result = accountRepository.setAdMailing(accountId, uiState.value.hasAcceptedMail)
        if (result is Result.Success) {
            events.emit(DataAction())
        }

        if (result is Result.Error) {
            events.emit(ToastAction(ViewIdRes.failure, result.message))
        }
    }

    fun setTermsAccepted(value: Boolean) {
        uiState.update { it.copy(hasAcceptedDocs = value) }
    }

    fun setPrivacyAccepted(value: Boolean) {
        uiState.update { it.copy(hasAcceptedMail = value) }
    }
}
