/*
 * Shows a sign-in screen in one of two layouts: an add-account layout with a close button when the
 * flag is set, otherwise a promo layout, each offering login and social sign-in. Choosing a social
 * network starts the VK or Yandex auth helper created during composition. The VK helper is given
 * the view model's PKCE state, and both helpers pass their successful results on to the view
 * model. The view model is created on first use and destroyed after the controller. The flag is
 * kept in the args bundle so the bundle constructor can rebuild the screen.
 */
package promo

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.os.bundleOf
import app.auth.AuthMode
import app.auth.AuthModeArgs
import app.navigation.ComposableScreen
import app.navigation.rootRouter
import com.bluelinelabs.conductor.Controller
import oauth.rememberVkAuthHelper
import oauth.rememberYandexAuthHelper
import social.SocialNetwork

class PromoScreen(
    private val isAddAccount: Boolean
): ComposableScreen(bundleOf(ARG_ADD_ACCOUNT to isAddAccount)) {

    /**
     * Subscribes to the view model's action flow on each attach; the first access here also
     * creates the view model through the lazy delegate.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        handleActions(viewModel.actions())
    }

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val viewModel: PromoViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<PromoViewModel>(PromoViewModel::class, null, null)
        // The listener is added only when the view model is first created, so destroy is called
        // only for an instance that exists.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    /**
     * Used when the screen is rebuilt from its bundle; a missing key reads as false, which selects
     * the promo layout.
     */
    constructor(bundle: Bundle) : this(isAddAccount = bundle.getBoolean(ARG_ADD_ACCOUNT))

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // On failure the PKCE data is regenerated before the toast is shown, so the next VK
        // attempt uses a new verifier and state.
        val vkAuthHelper = rememberVkAuthHelper(
            vkAuthParams = viewModel.pkceState(),
            onSuccess = ::authViaVk,
            onFailure = { onAuthError(context, it) }
        )
        val yandexAuthHelper = rememberYandexAuthHelper(onSuccess = ::authViaYandex) {
            showToast(context, it)
        }
        // The flag passed at construction fixes the layout for this screen's lifetime.
        if(isAddAccount) {
            AddAccountContent(
                onLogin = ::navigateToLogin,
                onSocial = { onAuthProviderSelected(vkAuthHelper, yandexAuthHelper, it) },
                onClose = ::onCloseClicked
            )
        } else {
            PromoContent(
                onLogin = ::navigateToLogin,
                onSocial = { onAuthProviderSelectedCompact(vkAuthHelper, yandexAuthHelper, it) },
            )
        }
    }

    private fun onCloseClicked() {
        router.popCurrentController()
    }

    /**
     * The Boolean given to the VK helper is true only for MAIL_RU, while VKONTAKTE passes false
     * and YANDEX uses the separate Yandex helper.
     */
    private fun onAuthProviderSelected(
        vkAuth: (Boolean) -> Unit,
        yandexAuth: () -> Unit,
        socialNetwork: SocialNetwork
    ) {
        when(socialNetwork) {
            SocialNetwork.VKONTAKTE -> vkAuth(false)
            SocialNetwork.YANDEX -> yandexAuth()
            SocialNetwork.MAIL_RU -> vkAuth(true)
        }
    }

    /**
     * Uses the same network-to-helper mapping as the add-account handler and serves the promo
     * layout.
     */
    private fun onAuthProviderSelectedCompact(
        vkAuth: (Boolean) -> Unit,
        yandexAuth: () -> Unit,
        socialNetwork: SocialNetwork
    ) {
        when(socialNetwork) {
            SocialNetwork.VKONTAKTE -> vkAuth(false)
            SocialNetwork.YANDEX -> yandexAuth()
            SocialNetwork.MAIL_RU -> vkAuth(true)
        }
    }

    private fun onAuthError(context: Context, message: String) {
        viewModel.generatePkce()
        showToast(context, message)
    }

    private fun authViaVk(code: String, deviceId: String) {
        viewModel.authViaVk(code, deviceId)
    }

    private fun authViaYandex(token: String) {
        viewModel.authViaYandex(token)
    }

    private fun showToast(ctx: Context, message: String) {
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Navigates with the root router, not with this screen's own router.
     */
    private fun navigateToLogin(authMode: AuthMode) {
        navigate(AuthModeArgs(authMode), rootRouter)
    }

    companion object {
        private const val ARG_ADD_ACCOUNT = "ARG_ADD_ACCOUNT"
    }
}
