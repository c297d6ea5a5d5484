/*
 * Shows a splash layout and, once a context is available, asks a bootstrap view model to log out
 * or log in, then routes whatever action comes back. The eraseSession flag is stored in the
 * controller's argument bundle, so the Bundle constructor can rebuild the screen with the same
 * choice. The view model is taken from Koin's root scope on first use and is destroyed in the
 * controller's postDestroy callback. A deeplink action navigates to that deeplink, an empty action
 * opens the add-account flow, and a data action holding "works_in_progress" pushes
 * WorksInProgressScreen.
 */
package app.main

import actions2.DataAction
import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.UiAction
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.deeplink.parcel.AddAccountParcel
import app.navigation.BaseViewModel
import app.navigation.BindableScreen
import app.navigation.pushController
import com.bluelinelabs.conductor.Controller
import com.belbero.main.screen.BootstrapViewModel
import com.belbero.pachca.R
import kotlinx.coroutines.launch

class SplashScreen(
    private val eraseSession: Boolean = false,
) : BindableScreen(
    args = bundleOf(
        KEY_ERASE_SESSION to eraseSession
    )
) {

    constructor(bundle: Bundle) : this(
        eraseSession = bundle.getBoolean(KEY_ERASE_SESSION)
    )

    /**
     * The view model is created on first read without locking, and the destroy listener is
     * attached at that same moment.
     */
    private val viewModel: BootstrapViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().scopeRegistry.rootScope.get<BootstrapViewModel>().also { viewModel ->
            addLifecycleListener(DestroyCallback(viewModel))
        }
    }

    override fun createBinding() = bindLayout(R.layout.screen_splash) { view -> ignoreBinding(this, view) }
    /**
     * The splash layout needs no view lookups, so this binder does nothing.
     */
    private fun ignoreBinding(binder: ControllerBinder, view: View) {}

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        // The action from whichever call runs is passed straight to handleAction.
        mainScope.launch {
            handleAction(
                action = if (eraseSession) {
                    viewModel.logout()
                } else {
                    viewModel.login()
                }
            )
        }
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is DeeplinkAction -> navigate(action.deeplink)
            is EmptyAction -> navigate(AddAccountParcel())
            else -> {
                if (action is DataAction) {
                    when (action.data) {
                        "works_in_progress" -> router.pushController(WorksInProgressScreen())
                    }
                }
            }
        }
    }

    private class DestroyCallback(
        private val viewModel: BaseViewModel
    ) : Controller.LifecycleListener() {
        override fun postDestroy(controller: Controller) {
            viewModel.destroy()
        }
    }

    companion object {
        private const val KEY_ERASE_SESSION = "KEY_ERASE_SESSION"
    }

}
