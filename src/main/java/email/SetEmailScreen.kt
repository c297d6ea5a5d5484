/*
 * Lets the user enter a new email address and ask for a code to be sent to it. The field's text
 * and error are bound to the view model's flows. Continue runs the view model's request behind a
 * loading dialog. Results come back on the view model's actions flow, and handleAction routes
 * them: a "code" data action opens the code-entry screen with the current email and the id, while
 * toast, dialog and view actions are shown or run against the view.
 */
package email

import actions2.DataAction
import actions2.DialogAction
import actions2.ToastAction
import actions2.UiAction
import actions2.ViewAction
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.dialogs.LoadingDialog
import app.navigation.BindableScreen
import app.navigation.pushController
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.belbero.ui.views.input.InputFieldView
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.Dispatchers
import org.koin.core.component.inject
import forms.bindError
import forms.bindText
import bindings.ViewBinder
import bindings.onClickLaunch
import ui.view.disableTemporarily
import ui.view.focusAndShowKeyboard
import app.R

class SetEmailScreen(private val id: Long) : BindableScreen(bundleOf(ARG_ID to id)) {

    /**
     * Rebuilds the screen from its saved bundle. Bundle.getLong gives 0 if ARG_ID is absent.
     */
    constructor(bundle: Bundle) : this(bundle.getLong(ARG_ID))

    private val viewModel: SetEmailViewModel by inject()

    override fun createBinding() = bindLayout(R.layout.set_email, ::bindScreen)

    /**
     * Action handling is hooked up only after every view binding is in place, so actions emitted
     * on the view model's shared flow reach handleAction.
     */
    private fun bindScreen(controller: BindableScreen.ControllerBinder, view: View) {
        controller.bind<View>(R.id.toolbar) { bindToolbar(this) }
        controller.bind<View>(R.id.submit_buttons) { bindSubmitButton(this) }
        controller.bind<InputFieldView>(R.id.email) { bindEmailField(this) }
        controller.bind<MaterialButton>(R.id.continue_button) { bindContinueButton(controller, this) }
        handleActions(viewModel.actions)
    }

    private fun bindToolbar(bind: ViewBinder<View>) {
        // pad the toolbar against the top system insets
        bind.view.applyInsetter {
            type(false, false, true, false, false, true) { padding() }
        }

        (bind.view as MaterialToolbar).setNavigationOnClickListener(::navigateUp)
    }

    private fun navigateUp(view: View) {
        router.popCurrentController()
    }

    private fun bindSubmitButton(bind: ViewBinder<View>) {
        // pad the buttons against the bottom system insets
        bind.view.applyInsetter {
            type(true, true) { padding() }
        }
    }

    private fun bindEmailField(bind: ViewBinder<InputFieldView>) {
        bind.bindText(viewModel.email, true)
        bind.bindError(viewModel.emailError)
        // Focus and the keyboard are requested after a 200 ms delay rather than at once during
        // binding.
        bind.view.editText.focusAndShowKeyboard(delay = 200L)
    }

    private fun bindContinueButton(controller: BindableScreen.ControllerBinder, bind: ViewBinder<MaterialButton>) {
        // Runs on the main dispatcher. The button is disabled for a while so repeated taps don't
        // start overlapping requests, and onContinue is suspended inside the loading dialog until
        // it returns.
        bind.onClickLaunch(Dispatchers.Main) {
            bind.view.disableTemporarily()
            LoadingDialog.withLoading(controller.context) { viewModel.onContinue() }
        }
    }

    override fun handleAction(action: UiAction) {
        // Only a DataAction whose data is "code" navigates; any other data and any unmatched
        // action type are ignored. With no view, toasts get null and dialogs are skipped.
        when (action) {
            is DataAction -> if (action.data == "code") router.pushController(SetEmailCodeFragment(viewModel.email.value, id))
            is ToastAction -> action.show2(view)
            is DialogAction -> view?.context?.let { action.show(it) }
            is ViewAction -> action.perform(view)
            else -> Unit
        }
    }

    companion object {

        private const val ARG_ID = "ARG_ID"

    }
}
