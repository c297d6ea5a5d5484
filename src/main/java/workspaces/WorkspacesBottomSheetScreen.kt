/*
 * Shows a workspace list as a bottom sheet and turns its item callbacks into navigation on the
 * root router. The view model is fetched lazily from the Koin root scope and destroyed through a
 * lifecycle listener once this controller is destroyed. The component is also built lazily, on
 * first use in createBinding. Its callbacks close the sheet with router.handleBack before
 * navigating, and the view model's events go to bindActions.
 */
package workspaces

import actions2.EmptyAction
import actions2.DeeplinkAction
import actions2.UiAction
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Controller
import app.attach.AttachmentId
import app.deeplink.parcel.AddAccountParcel
import app.model.InitialRoute
import app.navigation.BottomSheetScreen
import app.navigation.rootRouter
import chats.ChatRepository2
import deeplinks.AccountSetupDeeplink
import deeplinks.SwitchWorkspaceDeeplink
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import workspaces.R

class WorkspacesBottomSheetScreen : BottomSheetScreen() {

    /**
     * LazyThreadSafetyMode.NONE does no locking, so first access must happen on one thread; the
     * destroy listener is registered only on that first access.
     */
    private val viewModel: WorkspacesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Taken from the root scope with parametersOf(true), so Koin does not tie it to this
        // screen and the postDestroy listener below has to end it.
        val viewModel = getKoin().scopeRegistry.rootScope.get<WorkspacesViewModel>(null) { parametersOf(true) }
        // The view model is destroyed together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.destroy()
            }
        })
        viewModel
    }

    private val store: ChatRepository2 by inject()

    private val component by lazy {
        WorkspacesComponent(
            mainScope,
            viewModel,
            store,
            { id ->
                router.handleBack()
                // This navigation runs at once, without the coroutine and delay used by the two
                // workspace-switch callbacks.
                navigate(AttachmentId(id), rootRouter)
            },
            { itemId, workspaceId ->
                // NonCancellable: the navigation has to finish after this sheet is popped
                mainScope.launch(NonCancellable) {
                    router.handleBack()
                    // Waits 200 ms after router.handleBack() before opening the workspace. Because
                    // the coroutine is NonCancellable, both steps still run if mainScope is
                    // cancelled in between.
                    delay(200)
                    navigate(SwitchWorkspaceDeeplink(workspaceId, AccountSetupDeeplink(itemId, true)), rootRouter)
                }
            },
            { workspaceId ->
                mainScope.launch(NonCancellable) {
                    router.handleBack()
                    delay(200)
                    // Unlike the callback above, this switches workspace with InitialRoute()
                    // rather than an account-setup deeplink for an item.
                    navigate(SwitchWorkspaceDeeplink(workspaceId, InitialRoute()), rootRouter)
                }
            },
            {
                // This callback only closes the sheet and navigates nowhere.
                router.handleBack()
            }
        )
    }

    override fun createBinding(): ScreenBinding = bindLayout(R.layout.screen_workspaces_bottom_sheet) { root ->
        root.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }
        bind<RecyclerView>(R.id.workspaces) {
            view.applyInsetter {
                type(navigationBars = true) {
                    padding()
                }
            }
            // For example, id 5 leads to AccountSetupDeeplink(5), while -1 leads to
            // AddAccountParcel(true).
            component.bind(this) { id ->
                router.handleBack()
                // -1 stands for "no workspace"
                if (id != -1L) {
                    navigate(AccountSetupDeeplink(id), rootRouter)
                } else {
                    navigate(AddAccountParcel(true), rootRouter)
                }
            }
        }
        bindActions(viewModel.events)
        // The list is bound: the sheet opens once its push has ended too.
        requestHide()
    }

    /**
     * Always true, so this sheet never reports a partly expanded state.
     */
    override fun isFullyExpanded(): Boolean = true

    /**
     * A DeeplinkAction navigates without closing the sheet first, while an EmptyAction only closes
     * it.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is DeeplinkAction -> navigate(action.deeplink, rootRouter)
            is EmptyAction -> router.handleBack()
            else -> super.handleAction(action)
        }
    }
}
