/*
 * A Conductor screen that shows a workspace list and a Compose account header, and can report one
 * account when it opens. Koin supplies a view model whose lifetime is tied to this screen, plus a
 * chat repository; a lazily built WorkspacesComponent gets both and three navigation callbacks.
 * bindLayoutContent wires the toolbar, list and header, and shouldHideKeyboard picks what is
 * visible: when it emits true the header shows while the list and toolbar title are hidden. Logout
 * runs in order: confirmation dialog, repository sync, then logout under a loading dialog.
 */
package workspaces

import android.view.View
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import actions2.DeeplinkAction
import actions2.UiAction
import app.attach.AttachmentId
import app.deeplink.parcel.AddAccountParcel
import app.dialogs.LoadingDialog
import app.model.InitialRoute
import app.navigation.BindableScreen
import app.navigation.ScreenDisposable
import app.navigation.pushControllerIfIdle
import app.navigation.rootRouter
import workspaces.dialog.showLogoutDialog
import app.workspaces.R
import bindings.ViewBinder
import bindings.bindVisibility
import chats.ChatRepository2
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.account.Account
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import ui.theme.AppTheme
import deeplinks.AccountSetupDeeplink
import workspace.screen.select.SwitchWorkspaceScreen

/**
 * The default of -1 means there is no account to report; the value is also stored in the arguments
 * bundle under ARG_ID.
 */
class WorkspacesScreen(
    private val errorAccountId: Long = -1L
) : BindableScreen(bundleOf("ARG_ID" to errorAccountId)) {

    /**
     * With LazyThreadSafetyMode.NONE there is no synchronisation, so first access must not race.
     * The destroy listener is registered only on first access, so destroy runs only if the view
     * model was actually created.
     */
    private val viewModel: WorkspacesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val created = getKoin().get<WorkspacesViewModel> { parametersOf(false) }
        // The view model is destroyed together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                created.destroy()
            }
        })
        created
    }
    private val repository: ChatRepository2 by inject()

    /**
     * Building the presenter forces the view model to be created too.
     */
    private val presenter: WorkspacesComponent by lazy { createPresenter() }

    private fun createPresenter() =
        WorkspacesComponent(mainScope, viewModel, repository,
            ::openAccountScreen, ::openAccountDetail, ::openRootAccount)

    private fun openAccountScreen(accountId: Long) {
        navigate(AttachmentId(accountId))
    }

    /**
     * The account setup deeplink is created with its flag set to true and is passed to the switch
     * screen for the new workspace.
     */
    private fun openAccountDetail(accountId: Long, newWorkspaceId: Long) {
        router.pushControllerIfIdle(SwitchWorkspaceScreen(newWorkspaceId, AccountSetupDeeplink(accountId, true)))
    }

    private fun openRootAccount(accountId: Long) {
        // Pushed on rootRouter rather than this screen's router, so the switch happens at the root
        // of navigation.
        rootRouter.pushControllerIfIdle(SwitchWorkspaceScreen(accountId, InitialRoute()))
    }

    private fun bindLayoutContent(binder: BindableScreen.ControllerBinder, layout: View) {
        binder.bindView<MaterialToolbar>(R.id.toolbar) { bindToolbarButton(binder, this) }
        binder.bindView<RecyclerView>(R.id.back) { bindBackButton(this) }
        binder.bindView<ComposeView>(R.id.compose) { bindComposeContent(binder, this) }

        bindActions(viewModel.events)

        // Once the accounts are loaded, report the account this screen was opened for
        if (errorAccountId != -1L) {
            mainScope.launch {
                // If no account is found for the id, no dialog is shown.
                val account = viewModel.getAccount(errorAccountId) ?: return@launch
                presenter.unsupportedEmailDialog(binder.context, account)
            }
        }
    }

    private fun bindToolbarButton(bind: BindableScreen.ControllerBinder, container: ViewBinder<MaterialToolbar>) {
        container.view.applyInsetter {
            type(statusBars = true, displayCutout = true) { padding() }
        }

        // When the flow emits true the title becomes an empty string; when it emits false it is
        // the workspaces title string.
        container.bind(viewModel.shouldHideKeyboard().map { visible ->
            bind.context.getString(R.string.workspaces_title).takeUnless { visible } ?: ""
        }) { container.view.title = it }

        // Collapse the navigation button so the toolbar content starts at the edge
        val toolbar = container.view
        // Setting the width to 0 keeps the button in the toolbar but takes away its space. If no
        // matching button is found, the toolbar is left unchanged.
        findNavigationButton(toolbar)?.apply {
            layoutParams = layoutParams?.apply { width = 0 }
        }
    }

    private fun findNavigationButton(toolbar: MaterialToolbar) =
        toolbar.children.find { it is ImageButton && it.drawable == toolbar.navigationIcon } as? ImageButton

    private fun bindBackButton(container: ViewBinder<RecyclerView>) {
        container.view.applyInsetter {
            type(navigationBars = true) { padding() }
        }

        // Selecting an entry in the list calls navigateToSelectedAccount with that entry's id.
        presenter.bind(container, ::navigateToSelectedAccount)

        container.bindVisibility(viewModel.shouldHideKeyboard().map { !it })
    }

    private fun navigateToSelectedAccount(accountId: Long) {
        // An id of -1 stands for the add-account entry, which opens the add-account flow instead
        // of account setup.
        if (accountId != -1L) {
            navigate(AccountSetupDeeplink(accountId))
        } else {
            navigate(AddAccountParcel(true))
        }
    }

    private fun bindComposeContent(bind: BindableScreen.ControllerBinder, container: ViewBinder<ComposeView>) {
        // ScreenDisposable ties disposal of the composition to this screen.
        container.view.setViewCompositionStrategy(ScreenDisposable(this))
        container.view.setContent { AccountHeaderContent(bind) }

        container.bindVisibility(viewModel.shouldHideKeyboard())
    }

    @Composable
    private fun AccountHeaderContent(container: BindableScreen.ControllerBinder) {
        // Account(-1L) stands in until currentAccount emits its first value ("Create" waits for that account).
        val account by viewModel.nonNullAccount.collectAsState(Account(-1L))

        AppTheme {
            emptyWorkspaces(
                account.email,
                { mainScope.launch { openAccountFromHeader(viewModel.nonNullAccount.first()) } },
                ::openAccountList,
                { launchAccountBanner(container) { account } },
            )
        }
    }

    private fun openAccountFromHeader(account: Account) {
        navigate(AccountSetupDeeplink(account.id))
    }

    private fun openAccountList() {
        navigate(AddAccountParcel(true))
    }

    private fun launchAccountBanner(container: BindableScreen.ControllerBinder, account: () -> Account) {
        mainScope.launch {
            val pendingState = repository.fetchChatInfo()
            // The confirm callback is not a suspend function, so it starts a new coroutine for the
            // sync and logout.
            showLogoutDialog(container.context, account(), pendingState) {
                mainScope.launch {
                    showAccountBannerAction(container, account)
                }
            }
        }
    }

    private suspend fun showAccountBannerAction(container: BindableScreen.ControllerBinder, account: () -> Account) {
        // The sync finishes before the loading dialog appears; only the logout runs under it.
        repository.sync()
        LoadingDialog.withLoading(container.context) {
            viewModel.logout(account())
        }
    }

    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(R.layout.workspaces, ::bindLayoutContent)

    override fun handleAction(action: UiAction) {
        // Only DeeplinkAction is handled; any other action is ignored.
        when (action) {
            is DeeplinkAction -> navigate(action.deeplink)
        }
    }

    companion object

}
