/*
 * Builds the sign-in screen for one of three AuthMode values (LOGIN, REGISTER, ADD_ACCOUNT) by
 * binding each view of the shared OTP layout to state held in an AuthViewModel taken from Koin.
 * The username and password fields are two-way bound to view model state, and the main and code
 * buttons run view model calls behind a loading dialog. The view model's events are handed to
 * handleActions, and handleAction decides what each UiAction does: open a code screen, follow a
 * deeplink, or show a dialog or toast.
 */
package auth

import actions2.DataAction
import actions2.DeeplinkAction
import actions2.DefaultDialogAction
import actions2.ToastAction
import actions2.UiAction
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import app.auth.AuthMode
import app.dialogs.LoadingDialog
import app.login.otp.OtpScreen
import app.login2.OtpLayout
import app.login2.OtpViewIds
import app.login2.ValidationRules
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.setRootController
import app.phone.isAtLeastOreo
import app.login.AuthCodeScreen
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.launchOn
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.belbero.ui.views.input.InputFieldView
import dev.chrisbanes.insetter.applyInsetter
import forms.bindError
import forms.bindText
import app.parcel2.EmailRecipient
import ui.view.hideAnimated
import ui.view.setVisibleAnimated

/**
 * The mode is stored in the arguments bundle by its enum name, and the bundle constructor reads it
 * back, so the screen can be rebuilt from its arguments alone.
 */
class AuthScreen(private val mode: AuthMode) :
    BindableScreen(bundleOf(ARG_MODE to mode.name)) {

    companion object {
        private const val ARG_MODE = "ARG_MODE"
    }

    /**
     * Resolved on first access, so the lifecycle listener that destroys the model is registered
     * exactly once. LazyThreadSafetyMode.NONE skips locking, so that first access must not race
     * between threads.
     */
    private val viewModel: AuthViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<AuthViewModel>(AuthViewModel::class, null, null)
        // The view model is released together with this screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    /**
     * Used when the screen is rebuilt from its bundle. A missing argument falls back to LOGIN,
     * while an unknown name makes valueOf throw IllegalArgumentException.
     */
    constructor(bundle: Bundle) : this(
        AuthMode.valueOf(
            bundle.getString(ARG_MODE, "LOGIN")
        )
    )


    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(OtpLayout.LAYOUT) { _ ->
        bindView<MaterialToolbar>(OtpViewIds.toolbar) {
            bindToolbar(this)
        }

        bindView<InputFieldView>(OtpViewIds.usernameInput) {
            bindUsernameField(this)
        }

        bindView<InputFieldView>(OtpViewIds.passwordInput) {
            bindPasswordField(this)
        }

        bindView<MaterialButton>(OtpViewIds.mainButton) {
            bindRegisterFlow(this@bindLayout, this)
        }

        bindView<TextView>(OtpViewIds.switchModeText) {
            // In ADD_ACCOUNT no text is set and the view is hidden instead.
            when (mode) {
                AuthMode.LOGIN -> view.setText(ValidationRules.loginSwitchText)
                AuthMode.REGISTER -> view.setText(ValidationRules.registerSwitchText)
                AuthMode.ADD_ACCOUNT -> view.visibility = View.GONE
            }
        }

        bindView<MaterialButton>(OtpViewIds.switchModeButton) {
            when (mode) {
                AuthMode.LOGIN -> view.setText(ValidationRules.loginSwitchButton)
                AuthMode.REGISTER -> view.setText(ValidationRules.registerSwitchButton)
                AuthMode.ADD_ACCOUNT -> view.visibility = View.GONE
            }

            // Each listener keeps its own lastClickTime. For example, after a click accepted at
            // 1000 ms, a click at 1200 fails 1300 < 1200 and is ignored, while one at 1400 is
            // accepted.
            var lastClickTime = 0L
            view.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                // Clicks within 300 ms of the last accepted one are ignored
                if (lastClickTime + 300L < now) {
                    lastClickTime = now
                    view.hideAnimated()
                    // Only LOGIN and REGISTER swap to the other mode. ADD_ACCOUNT matches neither
                    // check, so in that mode a click would only hide the button.
                    if (mode == AuthMode.LOGIN)
                        setRootController(router, AuthScreen(AuthMode.REGISTER))

                    if (mode == AuthMode.REGISTER)
                        setRootController(router, AuthScreen(AuthMode.LOGIN))
                }
            }
        }

        bindView<MaterialButton>(OtpViewIds.helpButton) {
            var lastClickTime = 0L
            view.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                // Clicks within 300 ms of the last accepted one are ignored
                if (lastClickTime + 300L < now) {
                    lastClickTime = now
                    view.hideAnimated()
                    // A blank username is sent as null, not as an empty value.
                    navigate(EmailRecipient(viewModel.username.value.ifBlank { null }))
                }
            }
        }

        bindView<MaterialButton>(OtpViewIds.codeButton) {
            bindEnabled(viewModel.isLoading)
            launchOn(kotlinx.coroutines.Dispatchers.Main) {
                view.hideAnimated()
                LoadingDialog.withLoading(this@bindLayout.context) {
                    viewModel.requestLoginCode()
                }
            }
        }

        bindView(OtpViewIds.extraOptions) {
            bindEnabled(viewModel.isLoading)
            // Shown with the password field, which the layout hides until then.
            observe(viewModel.isLoading) { if (it) view.setVisibleAnimated(duration = 200L) }
        }

        handleActions(viewModel.events)
    }

    private fun bindToolbar(binding: ViewBinder<MaterialToolbar>) {
        binding.view.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                padding()
            }
        }

        when (mode) {
            AuthMode.LOGIN -> binding.view.setTitle(ValidationRules.loginTitle)
            AuthMode.REGISTER -> binding.view.setTitle(ValidationRules.registerTitle)
            AuthMode.ADD_ACCOUNT -> binding.view.setTitle(ValidationRules.addAccountTitle)
        }

        binding.view.setNavigationOnClickListener {
            router.handleBack()
        }
    }

    private fun bindUsernameField(binding: ViewBinder<InputFieldView>) {
        binding.bindText(viewModel.username, trimText = true)
        binding.bindError(viewModel.usernameError)

        // Trims leading and trailing whitespace from each chunk of inserted text, so pasting "
        // bob " inserts "bob". A blank chunk is returned unchanged. That check also keeps the
        // loops from emptying the builder, because at least one non-whitespace character remains.
        // If anything throws, the untouched source is used.
        binding.view.editText.filters =
            arrayOf(InputFilter { source, _, _, _, _, _ ->
                runCatching {
                    if (source.isBlank()) return@InputFilter source
                    val builder = StringBuilder()
                    builder.append(source)
                    while (builder[0].isWhitespace())
                        builder.deleteCharAt(0)
                    while (builder[builder.lastIndex].isWhitespace())
                        builder.deleteCharAt(builder.lastIndex)

                    builder.toString()
                }.getOrElse { source }
            })

        // Shown only when the view model is not loading at bind time.
        if (!viewModel.isLoading.value)
            binding.view.editText.setVisibleAnimated(duration = 200L)

        if (isAtLeastOreo()) {
            binding.view.editText.setAutofillHints(View.AUTOFILL_HINT_USERNAME)
        }
    }

    private fun bindPasswordField(binding: ViewBinder<InputFieldView>) {
        binding.bindText(viewModel.password, trimText = true)
        binding.bindError(viewModel.passwordError)
        binding.bindEnabled(viewModel.isLoading)
        // Reveals the password field once isLoading becomes true, and does nothing when it becomes
        // false.
        binding.observe(viewModel.isLoading) {
            if (it)
                binding.view.setVisibleAnimated(duration = 200L)
        }

        if (isAtLeastOreo()) {
            binding.view.editText.setAutofillHints(View.AUTOFILL_HINT_PASSWORD)
        }

        // Adds the show/hide toggle icon to the password field.
        binding.view.inputLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
    }

    /**
     * The main button hides itself and then runs onMainClick on the main dispatcher, with a
     * loading dialog tied to the screen's context for the duration of the call.
     */
    private fun bindRegisterFlow(controller: BindableScreen.ControllerBinder, binding: ViewBinder<MaterialButton>) {
        binding.launchOn(kotlinx.coroutines.Dispatchers.Main) {
            binding.view.hideAnimated()
            LoadingDialog.withLoading(controller.context) {
                viewModel.onMainClick()
            }
        }
    }


    override fun handleAction(action: UiAction) {
        when (action) {
            is DataAction -> {
                // Only the "code" and "code_otp" payloads are handled. Both push a new screen that
                // carries the request built from the view model's current state. Any other payload
                // falls through and is ignored.
                when (action.data) {
                    "code" -> {
                        pushController(router, AuthCodeScreen(viewModel.buildAuthRequest()))
                        return
                    }

                    "code_otp" -> {
                        pushController(router, OtpScreen(viewModel.buildAuthRequest()))
                        return
                    }
                }
            }

            is DeeplinkAction -> {
                navigate(action.deeplink)
                return
            }

            is DefaultDialogAction -> {
                // The dialog is shown only while the screen has a view; if the view is null, the
                // action is dropped.
                view?.context?.let(action::show)
            }

            is ToastAction -> {
                // The toast receives the view as it is, even when it is null.
                action.show2(view)
            }
        }
    }
}
