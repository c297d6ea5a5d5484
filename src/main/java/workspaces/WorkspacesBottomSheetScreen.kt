package workspaces

import action.CloseAction
import action.NavigateAction
import action.ScreenAction
import com.bluelinelabs.conductor.Controller
import app.navigation.BottomSheetScreen
import core.LayoutBinder
import core.pushScreen
import core.replaceScreen
import create.CreateWorkspaceScreen
import data.WorkspaceStore
import details.WorkspaceDetailsScreen
import dev.chrisbanes.insetter.applyInsetter
import home.HomeScreen
import host.WorkspaceScreen
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import page.PageScreen
import resources.R
import settings.WorkspaceSettingsScreen

class WorkspacesBottomSheetScreen : BottomSheetScreen() {

    private val viewModel: WorkspacesViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Resolved from the root scope with parametersOf(true), so Koin does not end it with any
        // screen scope; the listener below calls destroy explicitly.
        val viewModel = getKoin().scopeRegistry.rootScope.get<WorkspacesViewModel>(null) { parametersOf(true) }
        // The view model is destroyed together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.destroy()
            }
        })
        viewModel
    }

    private val store: WorkspaceStore by inject()

    private val component by lazy {
        // Built on first bind. The four callbacks are positional, so their order must match the
        // WorkspacesComponent constructor.
        WorkspacesComponent(
            screenScope,
            viewModel,
            store,
            { id ->
                router.handleBack()
                openScreen(WorkspaceDetailsScreen(id))
            },
            { itemId, workspaceId ->
                // NonCancellable: the navigation has to finish after this sheet is popped
                screenScope.launch(NonCancellable) {
                    router.handleBack()
                    // Waits 200 ms after router.handleBack() before replacing the screen. Because the
                    // coroutine is NonCancellable, both steps still run if screenScope is
                    // cancelled in between.
                    delay(200)
                    router.replaceScreen(WorkspaceScreen(workspaceId, PageScreen(itemId, true)))
                }
            },
            { workspaceId ->
                screenScope.launch(NonCancellable) {
                    router.handleBack()
                    // Same 200 ms wait as above, then the workspace opens on its home screen.
                    delay(200)
                    router.replaceScreen(WorkspaceScreen(workspaceId, HomeScreen()))
                }
            },
            {
                router.handleBack()
            }
        )
    }

    override fun onBind(): LayoutBinder.Binding = bindLayout(R.layout.screen_workspaces_bottom_sheet) {
        this@WorkspacesBottomSheetScreen.view?.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                h()
            }
        }
        bind(R.id.workspaces) {
            root.applyInsetter {
                type(navigationBars = true) {
                    h()
                }
            }
            component.bind(this) { id ->
                router.handleBack()
                // -1 stands for "no workspace"
                if (id != -1L) {
                    // Any other id, including 0, opens the settings of that workspace.
                    router.pushScreen(WorkspaceSettingsScreen(id))
                } else {
                    openScreen(CreateWorkspaceScreen(true))
                }
            }
        }
        collectActions(viewModel.actions)
        screenScope.launch {
            // Dismisses the sheet once s() returns; cancelling screenScope ends the wait without
            // dismissing.
            viewModel.session.closed.s()
            dismiss()
        }
    }

    override fun isFullyExpanded(): Boolean = true

    override fun onAction(action: ScreenAction) {
        when (action) {
            is NavigateAction -> openScreen(action.screen)
            is CloseAction -> router.handleBack()
        }
    }
}
