/*
 * Backs an invite-employee screen, keeping the email input, its error, license availability and
 * invite link as state flows filled from injected repositories. Creation starts loading the
 * subscription and the link; inviteEmployee validates the email, calls the repository and maps the
 * outcome to UI actions.
 */
package screen.invite

import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import android.content.Context
import android.net.Uri
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.results.ScreenResults
import org.koin.core.component.inject
import app.store.PlanStore
import app.repository2.CompanyRepository
import app.R
import messaging.KeyValueStore
import ui.views.validator.FlowValidator
import ui.views.validator.emailAddressValidator
import app.navigation.BaseViewModel

internal class InviteEmployeeViewModel : BaseViewModel() {
    private val inviteRepository: CompanyRepository by inject()
    private val planRepository: PlanStore by inject()
    private val settingsRepository: KeyValueStore by inject()
    private val context: Context by inject()

    /**
     * Stays null until the subscription loads and stays null if that call fails.
     */
    val hasLicenses = MutableStateFlow<Boolean?>(null)
    val email = MutableStateFlow("")
    val emailError = MutableStateFlow<String?>(null)
    val inviteLink = MutableStateFlow("")

    val validator = FlowValidator(scope, context) {
        addRule(email, emailError, R.string.invalid_email, emailAddressValidator)
    }

    suspend fun additionalLicencePrice(): Int = planRepository.firstValue().additionalLicensePrice

    // Null when the link cannot be loaded or parsed.
    suspend fun feedbackChatUri(): Uri? = runCatching {
        Uri.parse(settingsRepository.getString("feedback_chat"))
    }.getOrNull()

    init {
        scope.launch {
            val result = inviteRepository.getSubscription()
            if (result is Result.Success) {
                // Zero available licenses gives false.
                hasLicenses.value = result.value.receipt.availableLicenses() > 0
            }
        }
        // Runs alongside the subscription fetch, not after it.
        updateInviteLink()
    }

    suspend fun inviteEmployee(): Flow<UiAction> = flow {
        // With an invalid email the flow completes without emitting anything.
        if (!validator.validate()) return@flow

        val result = inviteRepository.inviteEmployee(email.value)
        when (result) {
            is Result.Success -> {
                // The result is delivered before the snackbar and the following action are
                // emitted.
                ScreenResults.deliver(UserResult(result.value))
                emit(SnackbarAction(R.string.employee_invited))
                emit(EmptyAction)
            }
            is Result.Error -> {
                // Only an API error keyed "user.email" is shown on the field; other errors just
                // produce the snackbar.
                result.apiErrors.firstOrNull { it.key == "user.email" }?.let { error ->
                    emailError.update { error.message }
                }
                emit(SnackbarAction())
            }
            is Result.Loading -> Unit
        }
    }

    fun updateInviteLink(): Job = scope.launch {
        // Missing link data becomes an empty string.
        inviteLink.value = inviteRepository.getInviteLink().data.orEmpty()
    }
}
