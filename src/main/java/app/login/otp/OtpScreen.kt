/*
 * Runs the one-time-code step of sign-in for a given AuthRequest, wiring the toolbar, an
 * inset-padded input container, the code field and a submit button to an OtpViewModel. The code
 * text and its error message flow both ways between the field and the view model. Submitting runs
 * the view model's login under a loading dialog. Events the view model emits come back through
 * handleAction as navigation or toasts.
 */
package app.login.otp

import android.os.Bundle
import android.view.View
import actions2.DeeplinkAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.dialogs.LoadingDialog
import app.login2.OtpLayout
import app.login2.OtpViewIds
import app.login2.authRequestFromBundle
import app.login2.toBundle
import app.navigation.BindableScreen
import app.navigation.popTo
import app.navigation.BindableScreen.ControllerBinder
import app.navigation.BindableScreen.ScreenBinding
import bindings.ViewBinder
import bindings.bindAsync
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.account.AuthRequest
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.Dispatchers
import dev.chrisbanes.insetter.applyInsetter
import forms.bindError
import bindings.bindTwoWay
import ui.view.focusAndShowKeyboard
import org.koin.core.parameter.parametersOf
import com.bluelinelabs.conductor.Controller

class OtpScreen(
    private val request: AuthRequest
) : BindableScreen(request.toBundle()) {

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val viewModel: OtpViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // parametersOf hands this screen's own AuthRequest to the view model's constructor. The
        // lazy has no locking and is built on its first read, which happens while the views are
        // being bound.
        getKoin().scopeRegistry.rootScope.get<OtpViewModel> { createAuthState() }
            .also {
                addLifecycleListener(object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        it.destroy()
                    }
                })
            }
    }

    /**
     * Rebuilds the request from the arguments bundle that the primary constructor writes with
     * request.toBundle(), so a recreated screen gets the same request back.
     */
    constructor(bundle: Bundle) : this(bundle.authRequestFromBundle())

    private fun createAuthState() = parametersOf(request)

    override fun createBinding(): ScreenBinding {
        return bindLayout(OtpLayout.layout) { rootView ->
            bindContent(this, rootView)
        }
    }

    private fun bindContent(binding: ControllerBinder, rootView: View) {
        with(binding) {
            bindView(OtpViewIds.toolbar, ::bindToolbar)
            bindView(OtpViewIds.inputContainer, ::bindInputContainer)
            bindView(OtpViewIds.otpInput, ::bindOtpInput)
            bindView<View>(OtpViewIds.submitButton) { bindSubmitButton(binding, this) }

            // Events emitted by the view model, including those raised during submitOtp, are
            // routed to handleAction below.
            handleActions(viewModel.getEvents())
        }
    }

    private fun bindToolbar(view: ViewBinder<MaterialToolbar>) {
        view.view.applyInsetter {
            type(
                statusBars = true,
                displayCutout = true,
            ) {
                padding()
            }
        }

        view.view.setNavigationOnClickListener {
            // The navigation arrow leaves the same way as the back key and an EmptyAction do.
            navigateBack()
        }
    }

    private fun navigateBack() {
        // Returns to the screen tagged "AuthScreen" instead of only popping this screen.
        router.popTo("AuthScreen")
    }

    private fun bindInputContainer(view: ViewBinder<View>) {
        view.view.applyInsetter {
            type(
                ime = true,
                navigationBars = true,
            ) {
                padding()
            }
        }
    }

    private fun bindOtpInput(view: ViewBinder<InputFieldView>) {
        // The two-way binding keeps the field and otpText in step, so submitOtp always reads what
        // the user has typed.
        view.bindTwoWay(viewModel.getOtpText(), true)
        view.bindError(viewModel.getErrorMessage())

        // Focuses the code field and raises the keyboard after a delay of 500.
        view.view.editText
            .focusAndShowKeyboard(delay = 500L)
    }

    private fun bindSubmitButton(
        binder: ControllerBinder,
        view: ViewBinder<View>
    ) {
        // The click handler runs on the main dispatcher and keeps a loading dialog up for as long
        // as submitOtp suspends.
        view.bindAsync(context = Dispatchers.Main) {
            LoadingDialog.withLoading(binder.context) {
                viewModel.submitOtp()
            }
        }
    }

    override fun handleBack(): Boolean {
        navigateBack()
        // Returning true marks the back press as handled, so the router does not also apply its
        // default pop.
        return true
    }

    override fun handleAction(action: UiAction) {
        // Any action type other than these three is ignored.
        if (action is DeeplinkAction) {
            navigate(action.deeplink)
        } else if (action is EmptyAction) {
            navigateBack()
        } else if (action is ToastAction) {
            action.show2(view)
        }
    }

}
