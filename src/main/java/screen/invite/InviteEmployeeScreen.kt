/*
 * Builds the screen for inviting an employee: it shows an invite link that can be copied, shared
 * or regenerated, and it takes an email address and sends an invite for it. The layout binding
 * connects each view to a flow or action of InviteEmployeeViewModel. Actions returned by the
 * invite call come back through handleAction, which shows a snackbar or closes the screen. Three
 * views share the nullable hasLicenses flow so that exactly one of them is visible for each of its
 * values. The view model is destroyed in preDestroy through a lifecycle listener that is
 * registered when it is first used.
 */
package screen.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import android.widget.Toast
import actions2.EmptyAction
import actions2.SnackbarAction
import actions2.UiAction
import app.dialogs.LoadingDialog
import app.employees.R
import app.extensions.android.showSnackbarText
import app.navigation.BaseViewModel
import app.navigation.BindableScreen
import app.phone.openInCustomTab
import bindings.ViewBinder
import bindings.bindText
import bindings.bindVisibility
import bindings.bindEnabled
import bindings.onClickLaunch
import bindings.bindTwoWay
import com.belbero.ui.views.input.InputFieldView
import forms.bindError
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import coroutines.launchTagged
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class InviteEmployeeScreen : BindableScreen() {

    // Resolved from the root Koin scope; destroyed together with the screen
    private val viewModel: InviteEmployeeViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val viewModel: InviteEmployeeViewModel =
            getKoin().scopeRegistry.rootScope.get(InviteEmployeeViewModel::class, null, null)
        // The listener is added inside the lazy initializer, so it is registered once, on first
        // access, and a view model that is never used is never created or destroyed.
        addLifecycleListener(ViewModelDisposer(viewModel = viewModel))
        viewModel
    }

    override fun createBinding() = bindLayout(R.layout.c) { root ->
        bind<View>(R.id.q) { bindToolbarInsets() }
        bind<View>(R.id.b) { bindRootInsets() }
        bind<View>(R.id.h) { bindCopyLinkClick(this@bindLayout) }
        bind<TextView>(R.id.i) { bindEmailText() }
        bind<View>(R.id.o) { bindShareClick() }
        bind<View>(R.id.s) { bindInviteLinkClick() }
        bind<InputFieldView>(R.id.d) { bindSwitchState() }
        bind<View>(R.id.g) { bindInviteClick() }
        bind<View>(R.id.b) { bindTrueVisibility() }
        bind<View>(R.id.e) { bindFalseVisibility() }
        bind<View>(R.id.j) { bindNullVisibility() }
        bind<View>(R.id.f) { bindFeedbackChat(this@bindLayout, root) }
    }

    /**
     * The invite request runs under LoadingDialog.withLoading, and every action it returns goes to
     * handleActions and from there to handleAction.
     */
    private fun inviteEmployee(context: Context): Job = immediateScope.launch {
        LoadingDialog.withLoading(context) {
            handleActions(viewModel.inviteEmployee())
        }
    }

    private fun ViewBinder<View>.bindToolbarInsets() {
        view.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }
        (view as MaterialToolbar).setNavigationOnClickListener {
            router.popCurrentController()
        }
    }

    private fun ViewBinder<View>.bindRootInsets() {
        view.applyInsetter {
            type(ime = true, navigationBars = true) {
                padding()
            }
        }
    }

    /**
     * Copies the link value current at click time, not the value at bind time, then confirms with
     * a short toast.
     */
    private fun ViewBinder<View>.bindCopyLinkClick(layoutBinder: BindableScreen.ControllerBinder) {
        view.setOnClickListener(
            view.throttledClick(
                onClick = {
                    val clipboard =
                        layoutBinder.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("", viewModel.inviteLink.value))
                    Toast.makeText(layoutBinder.context, R.string.F, Toast.LENGTH_SHORT).show()
                }
            )
        )
    }

    /**
     * Sends the current link as plain text through ACTION_SEND, started straight from the screen
     * without a chooser.
     */
    private fun ViewBinder<View>.bindShareClick() {
        view.setOnClickListener(
            view.throttledClick(
                onClick = {
                    Intent(Intent.ACTION_SEND).apply {
                        putExtra(Intent.EXTRA_TEXT, viewModel.inviteLink.value)
                        type = "text/plain"
                    }.also {
                        startActivity(it)
                    }
                }
            )
        )
    }

    /**
     * Asks the view model for a new link, and the inviteLink flow then updates the bound text.
     */
    private fun ViewBinder<View>.bindInviteLinkClick() {
        view.setOnClickListener(
            view.throttledClick(
                onClick = { viewModel.updateInviteLink() }
            )
        )
    }

    /**
     * The email input writes back into viewModel.email, and emailError shows its validation
     * message on the field.
     */
    private fun ViewBinder<InputFieldView>.bindSwitchState() {
        bindTwoWay(viewModel.email, true)
        bindError(viewModel.emailError)
    }

    private fun ViewBinder<View>.bindInviteClick() {
        // Inverse of the validator's error flag, so the button is off while the email is invalid.
        bindEnabled(viewModel.validator.valid.map { !it })
        view.setOnClickListener(
            view.throttledClick(
                onClick = {
                    inviteEmployee(view.context)
                }
            )
        )
    }

    private fun ViewBinder<View>.bindTrueVisibility() {
        // Shown only when hasLicenses is true, the counterpart of the views bound to false and
        // null below.
        bindVisibility(viewModel.hasLicenses) {
            it == true
        }
    }

    private fun ViewBinder<View>.bindFalseVisibility() {
        bindVisibility(viewModel.hasLicenses) {
            it == false
        }
    }

    private fun ViewBinder<View>.bindNullVisibility() {
        bindVisibility(viewModel.hasLicenses) {
            it == null
        }
    }

    private fun ViewBinder<View>.bindFeedbackChat(layoutBinder: BindableScreen.ControllerBinder, root: View) {
        // Runs on Main, so the price is fetched before the dialog is built; the message formats
        // that price and the support email into one string.
        onClickLaunch(Dispatchers.Main) {
            val price = viewModel.additionalLicencePrice()
            val supportEmail = layoutBinder.context.getString(R.string.T)
            MaterialAlertDialogBuilder(layoutBinder.context)
                .setTitle(R.string.r)
                .setMessage(layoutBinder.context.getString(R.string.q, price, supportEmail))
                .setPositiveButton(R.string.s) { _, _ ->
                    openFeedbackChat(root.context)
                }
                .setNegativeButton(R.string.a) { _, _ -> }
                .show()
        }
    }

    private fun ViewBinder<TextView>.bindEmailText() {
        bindText(viewModel.inviteLink)
    }

    /**
     * Does nothing when feedbackChatUri returns null, so no tab opens.
     */
    private fun openFeedbackChat(context: Context) {
        immediateScope.launchTagged("openFeedbackChat") {
            viewModel.feedbackChatUri()?.openInCustomTab(context)
        }
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is SnackbarAction -> {
                // Without an attached activity there is no decor view to anchor the snackbar, so
                // the action is dropped.
                val decorView = activity?.window?.decorView ?: return
                decorView.showSnackbarText(action.getMessage(decorView.context))
            }

            is EmptyAction -> {
                // An EmptyAction closes the screen, and any other action type is ignored.
                router.popCurrentController()
            }
        }
    }

    // Ignores clicks that follow the last accepted one within the given delay
    private inline fun View.throttledClick(
        delay: Long = 300L,
        throttleAll: Boolean = false,
        crossinline onClick: () -> Unit
    ): View.OnClickListener {
        // Each listener has its own timestamp. Starting at zero means the first click is accepted
        // once uptime exceeds the delay.
        var time: Long = 0
        return View.OnClickListener {
            val now = SystemClock.elapsedRealtime()
            // Example with delay 300: a click at 1000 is accepted and sets time to 1000, a click
            // at 1200 fails 1300 < 1200 and is ignored, and a click at 1301 is accepted.
            if (time + delay < now) {
                time = now
                onClick()
            }
            // With throttleAll, ignored clicks also reset the timestamp. The 1200 click above
            // would then push the next accepted click past 1500, so steady tapping stays blocked.
            if (throttleAll) {
                time = now
            }
        }
    }

    private class ViewModelDisposer(
        private val viewModel: BaseViewModel
    ) : Controller.LifecycleListener() {

        /**
         * preDestroy runs as the controller is destroyed, so the view model lives exactly as long
         * as the screen.
         */
        override fun preDestroy(controller: Controller) {
            viewModel.destroy()
        }
    }
}
