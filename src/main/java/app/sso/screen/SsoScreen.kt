/*
 * Screen that signs a user in through an OpenID Connect provider, starting from an email the user
 * can edit. The view model supplies the email, the error text, the provider settings and a stream
 * of UI actions. Pressing submit runs authorize under a loading dialog: it sends a browser
 * authorization request with PKCE, exchanges the returned code for tokens and hands the access
 * token to the view model. Every failure is logged and shown to the user, and actions the view
 * model emits go through handleAction.
 */
package app.sso.screen

import actions2.DefaultDialogAction
import actions2.DeeplinkAction
import actions2.SnackbarAction
import actions2.UiAction
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.net.toUri
import androidx.core.os.bundleOf
import app.dialogs.LoadingDialog
import app.extensions.android.findAppCompatActivity
import app.extensions.android.showSnackbar
import forms.bindError
import bindings.bindTwoWay
import app.navigation.BindableScreen
import app.navigation.viewModel
import app.R
import bindings.debouncedClick
import bindings.launchIn
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belbero.ui.views.input.InputFieldView
import dev.chrisbanes.insetter.applyInsetter
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import logging.Logger
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.koin.core.parameter.parametersOf
import net.openid.appauth.CodeVerifierUtil
import sso.auth.performAuthRequest
import sso.auth.performTokenRequest
import ui.view.pauseClicks
import ui.view.showKeyboardDelayed

class SsoScreen(initialEmail: String) : BindableScreen(bundleOf(ARG_INITIAL_EMAIL to initialEmail)) {

    /**
     * Restores the screen from its saved arguments; if the email key is absent, the screen starts
     * with an empty string.
     */
    constructor(bundle: Bundle) : this(bundle.getString(ARG_INITIAL_EMAIL).orEmpty())

    companion object {
        // Bundle key shared by the primary constructor, which writes the email, and the Bundle
        // constructor, which reads it back.
        private const val ARG_INITIAL_EMAIL = "ARG_INITIAL_EMAIL"
    }

    /**
     * The view model is given the email the screen was created with, so it starts with the same
     * address that sits in the arguments bundle.
     */
    private val viewModel by viewModel<SsoViewModel> {
        createParameters(initialEmail)
    }

    /**
     * Returns without any message if the context has no AppCompat activity or the view model
     * yields no OIDC settings.
     */
    private suspend fun authorize(context: Context) {
        val activity = context.findAppCompatActivity() ?: return
        val oidcConfig = viewModel.getOidcConfig() ?: return

        // The authorization endpoint comes from the provider settings, but the token endpoint is
        // always this app's backend under the baseUrl resource.
        val serviceConfig = AuthorizationServiceConfiguration(
            oidcConfig.authEndpoint.toUri(),
            "${context.getString(R.string.baseUrl)}/api/v3/sso/oidc_settings/token".toUri()
        )
        // The service is created only after both early exits, so the finally block disposes it on
        // every path out of the try, including the returns below.
        val authService = AuthorizationService(context)
        try {
            val authRequest = AuthorizationRequest.Builder(
                serviceConfig,
                oidcConfig.clientId,
                ResponseTypeValues.CODE,
                oidcConfig.callbackUrl.toUri()
            )
                .setScope(oidcConfig.scope)
                .setState(UUID.randomUUID().toString())
                .setLoginHint(viewModel.email.value)
                .setCodeVerifier(CodeVerifierUtil.generateRandomCodeVerifier())
                .setAdditionalParameters(mapOf("kc_idp_hint" to oidcConfig.kcIdpHint))
                .build()

            // A failed or cancelled browser round trip ends the flow here after the error has been
            // shown; no token request is made.
            val authResponse = runCatching {
                authService.performAuthRequest(activity, authRequest)
            }.getOrElse { error ->
                showAuthError(context, error, "Authorization request failed")
                return
            }

            // Exchange the authorization code for tokens
            val tokenRequest = authResponse.createTokenExchangeRequest()
            val tokenResponse = runCatching {
                authService.performTokenRequest(tokenRequest)
            }.getOrElse { error ->
                showAuthError(context, error, "Token request failed")
                return
            }

            // A token response can arrive without an access token, so that case gets a generic
            // snackbar instead of an exchange.
            val token = tokenResponse.accessToken
            if (token == null) {
                view?.showSnackbar(R.string.genericError)
                Logger.warn("Access token is null")
                return
            }
            viewModel.exchangeToken(oidcConfig.clientId, token)
        } finally {
            authService.dispose()
        }
    }

    private fun showAuthError(context: Context, error: Throwable, message: String) {
        when (error) {
            is AuthorizationException -> {
                // These branches compare the error against AppAuth's predefined general errors, so
                // user cancellation gets a short toast and a network failure gets the default
                // dialog.
                when (error) {
                    AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW -> {
                        Toast.makeText(context, R.string.canceled, Toast.LENGTH_SHORT).show()
                    }

                    AuthorizationException.GeneralErrors.NETWORK_ERROR -> {
                        DefaultDialogAction.show(context)
                    }

                    else -> {
                        context.showErrorDialog()
                    }
                }
            }

            else -> {
                view?.showSnackbar(R.string.genericError)
            }
        }

        // Logging follows every branch, so each failure is recorded whatever the user sees.
        Logger.error(error, message)
    }

    override fun createBinding() = bindLayout(R.layout.sso_screen) {
        bindView<MaterialToolbar>(R.id.toolbar) {
            view.applyInsetter {
                type(statusBars = true, displayCutout = true) {
                    padding()
                }
            }

            view.setNavigationOnClickListener {
                router.popCurrentController()
            }
        }
        bindView<InputFieldView>(R.id.inputField) {
            // Edits go straight into viewModel.email, which authorize reads as the login hint when
            // the request is built.
            bindTwoWay(viewModel.email, selectAll = true)
            bindError(viewModel.errorMessage)
            // The keyboard opens half a second after binding rather than at once.
            view.editText.showKeyboardDelayed(delayMillis = 500L)
        }
        bindView<MaterialButton>(R.id.submitButton) {
            launchIn(Dispatchers.Main) {
                view.pauseClicks()

                // The loading dialog stays up for the whole authorize call, which includes the
                // browser round trip and the token exchange.
                LoadingDialog.withLoading(this@bindLayout.context) {
                    authorize(this@bindLayout.context)
                }
            }
        }
        bindView<View>(R.id.clickable) {
            debouncedClick {
                router.popCurrentController()
            }
        }
        bindActions(viewModel.events)
    }

    /**
     * Only these three action types are handled and others are ignored; a dialog action is also
     * dropped while the screen has no view.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is DefaultDialogAction -> view?.context?.let { action.show(it) }
            is SnackbarAction -> action.show(view)
            is DeeplinkAction -> navigate(action.deeplink)
        }
    }

    /**
     * The positive button has an empty listener, so pressing it only closes the dialog.
     */
    private fun Context.showErrorDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialogTitle)
            .setMessage(R.string.dialogMessage)
            .setPositiveButton(R.string.positiveButton) { _, _ -> }
            .show()
    }

    /**
     * A null email is passed to the view model as an empty string.
     */
    private fun createParameters(email: String?) = parametersOf(email.orEmpty())
}
