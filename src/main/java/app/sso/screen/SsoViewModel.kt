/*
 * Runs an SSO sign-in screen: it loads the OIDC config for the current email and exchanges an
 * access token, reporting results through three flows. Both calls send their results through
 * handleSsoError, which emits a dialog or snackbar on failure and logs at debug level.
 */
package app.sso.screen

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import app.account.di.ResStrings
import actions2.DefaultDialogAction
import actions2.DeeplinkAction
import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import com.belbero.repository.account.SsoRepository
import com.belbero.repository.account.model.oidc.OidcConfig
import datapoint.Result
import deeplinks.WorkspacesDeeplink
import logging.LogLevel
import logging.LoggerHolder
import logging.logTag
import java.io.IOException
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class SsoViewModel(initialEmail: String) : BaseViewModel() {
    private val accountRepository: SsoRepository by inject()
    private val appContext: Context by inject()

    val email = MutableStateFlow(initialEmail)

    val errorMessage = MutableStateFlow<String?>(null)

    /**
     * Has no replay or buffer, so emit waits for every collector, and an event sent with no
     * collector is dropped.
     */
    val events = MutableSharedFlow<UiAction>()

    suspend fun getOidcConfig(): OidcConfig? = withContext(Dispatchers.IO) {
        val result = accountRepository.getOidcConfig(email.value)

        if (result is Result.Error) {
            // A 404 also sets errorMessage, on top of the snackbar the handler emits unless the
            // error is an IOException.
            if (result.code in intArrayOf(404)) {
                errorMessage.value = appContext.getString(ResStrings.oidcConfigError)
            }
        }

        handleSsoError(result, "Failed to get OIDC config").data
    }

    suspend fun exchangeToken(clientId: String, accessToken: String) {
        val result = accountRepository.exchangeToken(clientId, accessToken)

        if (result is Result.Success) {
            // The deeplink is emitted before the handler runs, and the handler passes a success
            // straight through.
            events.emit(DeeplinkAction(WorkspacesDeeplink()))
        }

        handleSsoError(result, "SSO token exchange failed")
    }

    private suspend fun <T> handleSsoError(result: Result<T>, message: String): Result<T> {
        if (result !is Result.Error) {
            return result
        }

        // Network failures get the generic dialog and skip the snackbar and the debug log.
        if (result.error is IOException) {
            events.emit(DefaultDialogAction)
            return result
        }

        val apiError = result.apiErrors.firstOrNull()
        // Only the first API error's message is shown, and with no API errors the snackbar gets
        // null.
        events.emit(SnackbarAction(ResStrings.ssoError, apiError?.message))

        val errorText = result.apiErrors.joinToString()

        // Debug log, tagged after the result's class
        val tag = result.logTag()
        if (LoggerHolder.config.isLoggable(LogLevel.DEBUG, tag)) {
            LoggerHolder.writer.log(LogLevel.DEBUG, tag, "SSO ERROR $message:" + "\n$errorText")
        }

        return result
    }
}
