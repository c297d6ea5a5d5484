/*
 * Shows a code-entry screen that disables one-time passwords for the item identified by
 * argumentId, using Compose inside a Conductor controller. A Koin view model, created on first
 * use, holds the typed code and the error text, and the Compose content collects both as state.
 * Finishing the code runs disableOtp under a loading dialog. Actions from the view model's
 * eventChannel reach handleAction once the view is created, and the view model is destroyed after
 * this controller.
 */
package app.settings.otp

import actions2.DefaultDialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import android.view.View
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import app.dialogs.LoadingDialog
import app.navigation.ComposableScreen
import app.ui.compose.SimpleAppbar
import com.bluelinelabs.conductor.Controller
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import otp.content.CodeScreenContent
import ui.theme.AppTheme
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class DisableOtpScreen(private val argumentId : Long) : ComposableScreen(bundleOf("ARG_ID" to argumentId)) {

    companion object {}

    /**
     * Restores the screen from its bundle; the key must match "ARG_ID" above, or getLong falls
     * back to 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_ID"))

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the first access must come from a single thread.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        val vm: DisableOtpViewModel = getKoin().get { parametersOf(argumentId) }
        // Destroys the view model together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                vm.destroy()
            }
        })
        vm
    }

    private fun onCodeFinished() {
        // Returns silently when the view is detached, because the loading dialog needs a context.
        val context = view?.context ?: return
        mainScope.launch {
            LoadingDialog.withLoading(context) {
                // join keeps the loading dialog open until the disable job completes.
                viewModel.disableOtp().join()
            }
        }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        handleActions(viewModel.eventChannel)
    }

    override fun handleAction(action: UiAction) {
        if (action is ToastAction) {
            action.show2(view)
        } else if (action is DefaultDialogAction) {
            // The dialog is dropped when there is no view context.
            action.show(view?.context ?: return)
        } else if (action is EmptyAction) {
            // Pops the back stack down to the controller tagged AccountSettingsScreen.
            router.popToTag("AccountSettingsScreen")
        }
    }

    override fun composeOn(composeView: ComposeView) {
        composeView.setContent {
            AppTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                ) {
                    SimpleAppbar(
                        title = "",
                        onNavigationClick = { router.popCurrentController() })
                    // Each new value from either flow recomposes CodeScreenContent.
                    val code by viewModel.otpInput.collectAsState()
                    val error by viewModel.errorMessage.collectAsState()
                    CodeScreenContent(
                        code,
                        viewModel::setOtpInput,
                        error,
                        onContinue = ::onCodeFinished)
                }
            }
        }
    }
}
