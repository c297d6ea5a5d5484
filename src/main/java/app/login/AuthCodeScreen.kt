/*
 * Shows the login code entry screen and backs it with an AuthCodeViewModel held in a Koin scope
 * named after that view model class. The screen hands the view model's email, code, error and
 * action flows to CodeScreen. It forwards code completion and resend requests to the view model.
 * It turns the UI actions the view model emits into navigation, dialogs and toasts.
 */
package app.login

import account.verification.EmailVerificationPurpose
import actions2.DataAction
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import app.code.CodeScreen
import app.login.otp.OtpScreen
import app.login2.authRequestFromBundle
import app.login2.toBundle
import app.navigation.pushController
import com.bluelinelabs.conductor.Controller
import com.belbero.model.account.AuthRequest
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

/**
 * Conductor rebuilds a controller through its Bundle constructor, so the request must survive
 * toBundle and authRequestFromBundle.
 */
class AuthCodeScreen(private val request: AuthRequest) : CodeScreen(request.toBundle()) {

    /**
     * Recreation path: rebuilds the request from the saved Bundle, so toBundle and
     * authRequestFromBundle must stay symmetric.
     */
    constructor(bundle: Bundle) : this(bundle.authRequestFromBundle())

    /**
     * Resolved during construction, because the email property below reads it; NONE skips locking,
     * so this must only be touched from one thread.
     */
    private val interactor: AuthCodeViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val scopeId = AuthCodeViewModel::class.java.name
        // The view model lives in its own Koin scope, closed again when this screen is torn down
        if (getKoin().getScopeOrNull(scopeId) == null) {
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        // The request reaches the view model definition as a Koin parameter built by
        // createSession.
        getKoin().getOrCreateScope(scopeId, named(scopeId))
            .get<AuthCodeViewModel>(AuthCodeViewModel::class, null) { createSession() }
    }

    /**
     * Reading the view model here forces the scope setup above while the screen is built, and
     * throws if the request has no email.
     */
    override val email: String = interactor.email
    override val reason: EmailVerificationPurpose = EmailVerificationPurpose.LOGIN
    override val codeFlow = interactor.immediateScope
    override val errorFlow = interactor.errorFlow
    override val uiState = interactor.actions

    private fun createSession() = parametersOf(request)

    override suspend fun onCodeComplete() = interactor.onCodeReady()

    override suspend fun resendCode(onSuccess: () -> Unit) {
        interactor.onResend(onSuccess)
    }

    /**
     * Only a DataAction carrying "code_otp" navigates, pushing OtpScreen with the request plus the
     * code typed so far; other data values and action types not listed are ignored, and a dialog
     * is skipped when no view is attached.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is DataAction -> when (action.data) {
                "code_otp" ->
                    router.pushController(OtpScreen(interactor.childJob))
            }

            is DeeplinkAction -> navigate(action.deeplink)

            is DefaultDialogAction -> view?.context?.let { context -> action.show(context) }

            is ToastAction -> action.show2(view)
        }
    }
}
