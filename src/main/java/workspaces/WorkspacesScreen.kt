package workspaces

import android.view.View
import android.widget.ImageButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.core.view.children
import actions2.DeeplinkAction
import actions2.UiAction
import app.attach.AttachmentId
import chats.ChatInfo
import app.deeplink.parcel.AddAccountParcel
import app.dialogs.LoadingDialog
import app.model.InitialRoute
import app.navigation.BaseScreen
import app.navigation.ScreenDisposable
import app.navigation.pushControllerIfIdle
import app.navigation.setRootController
import app.signout.showSignOutDialog
import app.workspaces.R
import bindings.ViewBinder
import bindings.bindText
import bindings.bindVisibility
import chats.ChatRepository2
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.account.Account
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import ui.theme.AppTheme
import workspace.join.JoinPayload
import workspace.screen.select.SwitchWorkspaceScreen

/**
 * -1L means there is no account to report. Any other id shows an error once accounts load.
 */
class WorkspacesScreen(
    private val errorAccountId: Long = -1L
) : BaseScreen(bundleOf("ARG_ID" to errorAccountId)) {

    /**
     * Created on first access, and the destroy listener is registered only then. A screen that
     * never reads the view model never registers one.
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
     * Building the presenter also creates the view model it is given.
     */
    private val presenter: StatusViewModel by lazy { createPresenter() }

    private fun createPresenter() =
        StatusViewModel(screenScope, viewModel, repository,
            ::openAccountScreen, ::openAccountDetail, ::openRootAccount)

    private fun openAccountScreen(accountId: Long) {
        navigate(AttachmentId(accountId))
    }

    private fun openAccountDetail(accountId: Long, newWorkspaceId: Long) {
        router.pushControllerIfIdle(SwitchWorkspaceScreen(newWorkspaceId, ChatInfo(accountId, true)))
    }

    private fun openRootAccount(accountId: Long) {
        rootRouter.pushControllerIfIdle(SwitchWorkspaceScreen(accountId, InitialRoute()))
    }

    private fun bindLayoutContent(binder: BaseScreen.LayoutBinder, layout: View) {
        binder.bindView(R.id.toolbar) { bindToolbarButton(binder, this) }
        binder.bindView(R.id.back) { bindBackButton(this) }
        binder.bindView(R.id.compose) { bindComposeContent(binder, this) }

        collectActions(viewModel.actions)

        // Once the accounts are loaded, report the account this screen was opened for
        if (errorAccountId != -1L) {
            screenScope.launch {
                viewModel.accountsLoader.loadJob.s()
                // If no loaded account matches the id, no error is shown.
                val account = viewModel.findAccount(errorAccountId) ?: return@launch
                presenter.showError(binder.context, account)
            }
        }
    }

    private fun bindToolbarButton(bind: BaseScreen.LayoutBinder, container: ViewBinder) {
        container.view.applyInsetter {
            type(statusBars = true, displayCutout = true) { h() }
        }

        container.bindText(viewModel.headerVisible.map { visible ->
            bind.context.getString(R.string.workspaces_title).takeUnless { visible } ?: ""
        })

        // Collapse the navigation button so the toolbar content starts at the edge
        val toolbar = container.view as MaterialToolbar
        findNavigationButton(toolbar)?.apply {
            layoutParams = layoutParams?.apply { width = 0 }
        }
    }

    private fun findNavigationButton(toolbar: MaterialToolbar) =
        toolbar.children.find { it is ImageButton && it.drawable == toolbar.navigationIcon } as? ImageButton

    private fun bindBackButton(container: ViewBinder) {
        container.view.applyInsetter {
            type(navigationBars = true) { h() }
        }

        presenter.bindAccounts(container, ::navigateToSelectedAccount)

        // This view uses the opposite of the compose view's visibility, so exactly one of them
        // shows.
        container.bindVisibility(viewModel.headerVisible.map { !it })
    }

    private fun navigateToSelectedAccount(accountId: Long) {
        // -1L selects the add-account flow. Any other id replaces the root with that account.
        if (accountId != -1L) {
            router.setRootController(JoinPayload(accountId))
        } else {
            navigate(AddAccountParcel(true))
        }
    }

    private fun bindComposeContent(bind: BaseScreen.LayoutBinder, container: ViewBinder) {
        (container.view as ComposeView).setViewCompositionStrategy(ScreenDisposable(this))
        (container.view as ComposeView).setContent { AccountHeaderContent(bind) }

        container.bindVisibility(viewModel.headerVisible)
    }

    @Composable
    private fun AccountHeaderContent(container: BaseScreen.LayoutBinder) {
        // Account(-1L) stands in until currentAccount emits its first value.
        val account by viewModel.currentAccount.collectAsState(Account(-1L))

        AppTheme {
            AccountHeaderEmailContent(
                account.email,
                { openAccountFromHeader(account) },
                ::openAccountList,
                { launchAccountBanner(container) { account } },
            )
        }
    }

    private fun openAccountFromHeader(account: Account) {
        router.setRootController(JoinPayload(account.id))
    }

    private fun openAccountList() {
        navigate(AddAccountParcel(true))
    }

    private fun launchAccountBanner(container: BaseScreen.LayoutBinder, account: () -> Account) {
        screenScope.launch {
            val pendingState = repository.pendingState()
            // Sign-out runs only from the dialog callback. It needs a fresh launch because the
            // callback itself does not suspend.
            showSignOutDialog(container.context, account(), pendingState) {
                screenScope.launch {
                    showAccountBannerAction(container, account)
                }
            }
        }
    }

    private suspend fun showAccountBannerAction(container: BaseScreen.LayoutBinder, account: () -> Account) {
        // The repository is cleared before sign-out starts, so it is cleared even if signOut
        // fails.
        repository.clear()
        LoadingDialog.withLoading(container.context) {
            viewModel.signOut(account())
        }
    }

    override fun createBinding(): BaseScreen.ScreenBinding = bindLayout(R.layout.workspaces, ::bindLayoutContent)

    override fun handleAction(action: UiAction) {
        // Only deeplink actions are handled. Other actions are ignored.
        when (action) {
            is DeeplinkAction -> navigate(action.deeplink)
        }
    }

    companion object

}
