/*
 * Drives the email code entry screen: subclasses supply the code and error flows, the email, the
 * verification purpose and the submit and resend actions, while this class binds them to the
 * layout. Typed digits flow into codeFlow, and a complete six-digit code triggers onCodeComplete
 * behind a loading dialog. The injected CodeTimer's remaining flow shows the countdown label while
 * it is nonzero and the resend button once it hits zero. A successful resend force-restarts the
 * timer.
 */
package app.code

import app.R
import actions2.UiAction
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import bindings.launch
import bindings.text
import bindings.visible
import bindings.visibleIf
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.code.view.CodeView
import com.belbero.code.view.bind
import coroutines.launchIn
import dev.chrisbanes.insetter.applyInsetter
import app.dialogs.LoadingDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import app.navigation.BindableScreen
import app.navigation.navigator
import org.koin.core.component.inject
import ui.view.hideKeyboard
import ui.setEnabledDelayed
import account.verification.EmailVerificationPurpose

abstract class CodeScreen(bundle: Bundle) : BindableScreen(bundle) {
    abstract val uiState: Flow<UiAction>

    /**
     * Two-way bound to the CodeView and also watched for a complete code.
     */
    abstract val codeFlow: MutableStateFlow<String>

    /**
     * A non-blank value shows the error label with this text; null or blank hides it.
     */
    abstract val errorFlow: MutableStateFlow<String?>

    abstract val email: String

    abstract val reason: EmailVerificationPurpose

    private val timer: CodeTimer by inject()

    protected override fun createBinding(): ScreenBinding = bindLayout(R.layout.code_screen) {
        with(timer) {
            // Not forced, so an existing countdown for the same email and purpose may be kept
            // rather than reset.
            restartIfNeeded(email, reason)
        }

        bindView<MaterialToolbar>(R.id.toolbar) {
            view.applyInsetter {
                type(statusBars = true, displayCutout = true) {
                    padding()
                }
            }

            view.setNavigationOnClickListener {
                navigator.goBack()
            }
        }

        bindView<CodeView>(R.id.code) {
            bind(codeFlow, errorFlow)
            // The first input only becomes enabled after a 500 ms delay.
            view.editTexts.first().setEnabledDelayed(delay = 500L)

            codeFlow.launchIn(mainScope) { code ->
                // Submit once a full six-digit code has been entered
                if (code.length == 6 && code.all { it.isDigit() }) {
                    // For example "123456" submits, while "12345" or "12a456" do not.
                    view.hideKeyboard()

                    LoadingDialog.withLoading(context) {
                        onCodeComplete()
                    }
                }
            }
        }

        bindView<TextView>(R.id.email) {
            view.text = context.getString(R.string.errorMessage, email)
        }

        bindView<TextView>(R.id.error) {
            visible(errorFlow.map { it.isNullOrBlank().not() })
            text(errorFlow)
        }

        bindView<TextView>(R.id.timer) {
            // Hidden once the countdown reaches zero, when the resend button takes its place.
            visibleIf(timer.remaining) { it != 0 }
            text(
                timer.remaining.map {
                    val line = context.getString(R.string.timerLabel, it.formatTimer)
                    // Bold the trailing mm:ss part
                    SpannableString.valueOf(line).apply {
                        // The last five characters are the mm:ss text: 75 seconds gives "01:15",
                        // provided the label ends with the formatted time.
                        setSpan(StyleSpan(Typeface.BOLD), length - 5, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                }
            )
        }


        bindView<View>(R.id.resend) {
            visibleIf(timer.remaining) { it == 0 }
            launch(Dispatchers.Main) {
                LoadingDialog.withLoading(context) {
                    resendCode {
                        // Forcing restarts the countdown only when the subclass reports a
                        // successful resend.
                        timer.restartIfNeeded(email, reason, force = true)
                    }
                }
            }
        }

        handleActions(uiState)
    }

    abstract suspend fun onCodeComplete()

    /**
     * Implementations must call onSuccess only after the code was sent, since that is what
     * restarts the timer.
     */
    abstract suspend fun resendCode(onSuccess: () -> Unit)

    private val Int.formatTimer: String
        get() {
            val minutes = this / 60
            // Example: 125 gives minutes 2 and seconds 125 - 120 = 5, so "02:05".
            return "%02d:%02d".format(minutes, this - minutes * 60)
        }
}
