/*
 * A code-entry screen for confirming a new email address. The email and user id are stored in the
 * argument bundle so the screen can be rebuilt from it. The screen lazily gets a view model built
 * from those values and hands its code, error and action flows to the base screen. When the base
 * screen reports that the code is complete or asks for a resend, the call goes to the view model.
 * Actions the view model emits are shown as a toast, snackbar, navigation or dialog.
 */
package email

import account.verification.EmailVerificationPurpose
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import androidx.core.os.bundleOf
import app.code.CodeScreen
import com.bluelinelabs.conductor.Controller
import org.koin.core.parameter.parametersOf

/**
 * Экран ввода кода для установки нового email.
 */
class SetEmailCodeFragment(override val email: String, private val userId: Long) : CodeScreen(
    bundleOf(
        "ARG_EMAIL" to email,
        "ARG_ID" to userId,
    )
) {

    /**
     * Reads the same keys the primary constructor writes; a missing email becomes an empty string
     * and a missing id becomes 0.
     */
    constructor(bundle: Bundle) : this(bundle.getString("ARG_EMAIL", ""), bundle.getLong("ARG_ID"))

    // ViewModel берётся из корневого scope Koin и уничтожается вместе с экраном.
    private val viewModel: SetEmailCodeViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val viewModel = getKoin().scopeRegistry.rootScope.get<SetEmailCodeViewModel> {
            parametersOf(
                email,
                userId
            )
        }
        // The instance comes from the root scope rather than a screen scope, so its destroy call
        // is tied to this controller's postDestroy.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.destroy()
            }
        })
        viewModel
    }

    override val reason = EmailVerificationPurpose.CHANGE_EMAIL_NEW
    /**
     * Initializing these overrides reads viewModel, so the lazy block runs while the screen is
     * being constructed.
     */
    override val codeFlow = viewModel.code
    override val errorFlow = viewModel.codeError
    override val uiState = viewModel.actions

    override fun handleAction(action: UiAction) {
        // Action types not listed here are ignored; the dialog is shown only when a view with a
        // context is attached.
        when (action) {
            is ToastAction -> action.show2(view)
            is SnackbarAction -> action.show(view)
            is DeeplinkAction -> navigate(action.deeplink)
            is DefaultDialogAction -> view?.context?.let { action.show(it) }
        }
    }

    override suspend fun onCodeComplete() {
        viewModel.onCodeReady()
    }

    override suspend fun resendCode(onSuccess: () -> Unit) = viewModel.onResend(onSuccess)

    companion object
}
