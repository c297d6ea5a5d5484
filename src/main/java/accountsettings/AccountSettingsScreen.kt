/*
 * Hosts the account settings page as a Conductor controller that draws Compose content. A
 * presenter built from Koin with the account id supplies the account flow and a stream of effects.
 * Effects are routed to toasts, snackbars, deeplinks or dialogs, and content appears once an
 * account is emitted. User choices open the OTP setup or disable screens, or start a
 * confirm-then-logout flow. The presenter is released only in postDestroy.
 */
package accountsettings

import android.os.Bundle
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.core.os.bundleOf
import app.R
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.SnackbarAction
import actions2.ToastAction
import actions2.UiAction
import chats.ChatInfo
import chats.ChatRepository2
import app.dialogs.LoadingDialog
import workspaces.dialog.showLogoutDialog
import app.navigation.ComposableScreen
import app.navigation.navigate
import app.navigation.pushController
import app.settings.otp.DisableOtpScreen
import app.settings.otp.SetOtpScreen
import app.ui.compose.SimpleAppbar
import com.bluelinelabs.conductor.Controller
import com.belbero.model.account.Account
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import ui.theme.AppTheme

/**
 * The id is also saved in the argument bundle so the Bundle constructor can rebuild the screen
 * from saved arguments.
 */
internal class AccountSettingsScreen(
    id: Long,
) : ComposableScreen(bundleOf(ARG_ID to id)),
    KoinComponent {
    /**
     * Fetched eagerly with the id as a Koin parameter; this controller owns it and destroys it in
     * postDestroy.
     */
    private val presenter: AccountSettingsViewModel =
        getKoin().get<AccountSettingsViewModel> { parametersOf(id) }
    private val viewModel: ChatRepository2 by inject()

    /**
     * Restores the screen from its arguments by reading the id stored under ARG_ID.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_ID))

    init {
        addLifecycleListener(
            object : Controller.LifecycleListener() {
                override
                fun postDestroy(controller: Controller) {
                    // Runs after the controller itself is destroyed, not on view detach, so the
                    // presenter outlives view recreation.
                    presenter.destroy()
                }
            },
        )
    }

    override
    fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Effects are wired only after a view exists, since every branch of handleAction needs the
        // view or its context.
        handleActions(presenter.getEffects())
    }

    override
    fun handleAction(action: UiAction) {
        // Any other UiAction type is ignored; a dialog is skipped when the view or its context is
        // null.
        when (action) {
            is ToastAction -> action.show2(view)
            is SnackbarAction -> action.show(view)
            is DeeplinkAction -> navigate(action.deeplink)
            is DefaultDialogAction -> view?.context?.let(action::show)
        }
    }

    override
    fun composeOn(view: ComposeView) =
        view.setContent {
            AppTheme {
                Column(
                    modifier = Modifier.background(MaterialTheme.colorScheme.background),
                ) {
                    SimpleAppbar(
                        stringResource(R.string.account_settings), onNavigationClick = {
                            router.popCurrentController()
                        },
                    )

                    // Starts as null, so only the app bar is drawn until the account flow emits.
                    val account by presenter.account.collectAsState(null)

                    account?.let {
                        AccountSettingsContent(
                            account = it,
                            onOtp = { shouldSet -> openTwoFa(shouldSet, it.id) },
                            onCodes = {
                                navigateToAccountDetail(it.id)
                            },
                            onLogout = {
                                logout(it)
                            },
                        )
                    }
                }
            }
        }

    companion object {
        private const val ARG_ID = "ARG_ID"
    }

    private fun navigateToAccountDetail(id: Long) {
        // Reuses the setup screen with onlyRecovery = true for the recovery codes path.
        router.pushController(SetOtpScreen(id, onlyRecovery = true))
    }

    private fun openTwoFa(shouldSet: Boolean, id: Long) {
        if (shouldSet) {
            router.pushController(SetOtpScreen(id))
        } else {
            router.pushController(DisableOtpScreen(id))
        }
    }

    // Loads chat info, asks for confirmation, then logs out behind a loading dialog.
    private fun logout(account: Account) {
        // With no attached view there is no context for the dialogs, so the logout request is
        // dropped.
        val context = view?.context ?: return

        mainScope.launch {
            // Chat info is loaded before the dialog so it can be shown in it; a null result is
            // passed on as is.
            val chatInfo: ChatInfo? = viewModel.fetchChatInfo()
            showLogoutDialog(context, account, chatInfo) {
                mainScope.launch {
                    // The confirm callback starts a new coroutine so presenter.logout runs behind
                    // a loading dialog.
                    LoadingDialog.withLoading(context) {
                        presenter.logout()
                    }
                }
            }
        }
    }
}
