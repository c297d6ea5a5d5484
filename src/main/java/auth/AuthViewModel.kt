/*
 * Drives a two-step email login screen. The first main-button tap checks the email and asks the
 * account repository which sign-in methods the account has. Depending on the answer, it emits a
 * deeplink for SSO, switches to the password step, or goes to a code-entry screen. The isLoading
 * flag holds the step: false means email only, true means a password is also required, and
 * onMainClick branches on it. The init flows tie the state together: editing the email drops back
 * to the first step, and each change of isLoading clears the password and its error.
 */
package auth

import android.content.Context
import actions2.DataAction
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.SnackbarAction
import actions2.UiAction
import account.verification.EmailVerificationPurpose
import app.code.CodeComponent
import app.code.isEmailBlocked
import app.login2.LoginComponent
import app.login2.ValidationRules
import app.navigation.BaseViewModel
import app.parcel2.EmailRecipient
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountRepository
import com.belbero.repository.account.model.auth.AuthOptions
import coroutines.launchIn
import datapoint.Result
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.withContext
import org.koin.core.component.inject
import ui.views.validator.FlowValidator
import ui.views.validator.emailAddressValidator

internal class AuthViewModel : BaseViewModel() {

    private val accountRepository: AccountRepository by inject()
    /**
     * Property initializers run in declaration order, so context and scope must be ready before
     * the two validators below, which take both when they are built.
     */
    private val context: Context by inject()

    private val requestExecutor = LoginComponent()
    private val loginCodeRequester = CodeComponent()

    val username = MutableStateFlow("")
    val usernameError = MutableStateFlow<String?>(null)
    val password = MutableStateFlow("")
    val passwordError = MutableStateFlow<String?>(null)
    val isLoading = MutableStateFlow(false)
    val events = MutableSharedFlow<UiAction>()

    /**
     * Validator для поля ввода Email: [Validators.emailAddressValidator]
     */
    private val usernameValidator = FlowValidator(scope, context) {
        configureUsernameValidator()
    }

    /**
     * Validator для поля ввода пароля: непустое значение
     */
    private val passwordValidator = FlowValidator(scope, context) {
        configurePasswordValidator()
    }

    init {
        // scan pairs each username with the one before it, seeded with ("", ""). Typing "a" then
        // "ab" yields ("a", "") and ("ab", "a"), and any real change returns to the email step.
        username
            .scan(Pair("", "")) { old, value -> Pair(value, old.first) }
            .launchIn(scope) { (current, previous) ->
                if (current != previous) isLoading.value = false
            }

        // A StateFlow emits its current value on collection and afterwards only distinct values.
        // So this clears the password and its error once at start and on each step flip, and the
        // password step always opens empty.
        isLoading.launchIn(scope) {
            passwordError.value = null
            password.value = ""
        }
    }

    private fun FlowValidator.configurePasswordValidator() {
        // The password passes only when not blank; otherwise passwordError gets the
        // passwordRequired message.
        addRule(password, passwordError, ValidationRules.passwordRequired) {
            it.isNotBlank()
        }
    }

    private fun FlowValidator.configureUsernameValidator() {
        addRule(
            username,
            usernameError,
            ValidationRules.invalidEmail,
            emailAddressValidator
        )
    }

    private suspend fun loadAccountOptions() {
        // Both the repository call and the branching on its result run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val response = accountRepository.accountOptions(
                email = username.value,
            )
            when (response) {
                is Result.Success -> {
                    val accountOptions = response.data
                    // The order sets priority: SSO wins over password, password over the
                    // blocked-email check, and a new code is requested only when none of them
                    // applies.
                    if (accountOptions.sso) {
                        // Если у аккаунта доступен SSO
                        events.emit(
                            DeeplinkAction(
                                EmailRecipient(username.value)
                            )
                        )
                    } else if (accountOptions.password) {
                        // Если доступен пароль, установим признак необходимости ввода пароля
                        isLoading.value = true
                    } else if (isEmailBlocked(
                            getKoin(),
                            email = username.value,
                            reason = EmailVerificationPurpose.LOGIN,
                        )
                    ) {
                        // Если Email заблокирован от отправки письма с кодом, переходим на форму ввода кода
                        events.emit(DataAction("code"))
                    } else {
                        // Если нет опции SSO и пароль недоступен - запросим код подтверждения из письма и перейдем на код
                        requestLoginCode()
                    }
                }

                is Result.Error -> response.handleRequestError(
                    onConnectionError = { events.emit(DefaultDialogAction) },
                    onTooManyRequests = { events.emit(SnackbarAction(ValidationRules.tooManyRequests)) },
                    onUnknownError = { events.emit(SnackbarAction()) },
                )

                else -> {}
            }
        }
    }

    private suspend fun Result.Error<AuthOptions>.handleRequestError(
        onConnectionError: suspend () -> Unit,
        onTooManyRequests: suspend () -> Unit,
        onUnknownError: suspend () -> Unit,
    ) {
        // Сетевые ошибки и ответы 5xx считаются ошибками соединения
        if (error is IOException || code >= 500) {
            onConnectionError()
        } else if (code == 429) {
            onTooManyRequests()
        } else {
            onUnknownError()
        }
    }

    suspend fun requestLoginCode() {
        loginCodeRequester.sendCode(
            email = username.value,
            purpose = EmailVerificationPurpose.LOGIN,
            events = events,
        ) {
            // If the password step was on, turning it off here also makes the init collector clear
            // the password.
            isLoading.value = false
            events.emit(DataAction("code"))
        }
    }

    fun buildAuthRequest(): AuthRequest = AuthRequest(
        email = username.value,
        password = password.value.takeIf {
            it.isNotBlank()
        }
    )

    suspend fun login() {
        requestExecutor.login(
            request = buildAuthRequest(),
            actions = events,
            onPasswordError = {
                passwordError.value = it
            }
        )
    }

    /**
     * Вызывается при тапе на основную кнопку:
     * - пока пароль не запрошен, проверяет логин и загружает опции аккаунта
     * - когда запрошен пароль, проверяет логин и пароль и выполняет вход
     */
    suspend fun onMainClick() {
        when (isLoading.value) {
            false -> {
                if (usernameValidator.validate()) {
                    loadAccountOptions()
                }
            }

            true -> {
                // && stops at an invalid email, so the password rule is not evaluated in that
                // case.
                if (usernameValidator.validate() && passwordValidator.validate()) {
                    login()
                }
            }
        }
    }

}
