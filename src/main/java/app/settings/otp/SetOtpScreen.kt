/*
 * Runs a step-by-step OTP setup flow as a Conductor screen drawn with Compose. The view model's
 * step state picks which content is shown: intro, secret, code or recovery. Each content's
 * callbacks call back into the view model to move the flow forward. The slow calls, generating the
 * secret and enabling OTP, run on the main scope behind a loading dialog. Events from the view
 * model become toasts, dialogs or a pop back to the screen tagged "AccountSettingsScreen".
 */
package app.settings.otp

import actions2.DefaultDialogAction
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import app.account.AccountStrings
import app.dialogs.LoadingDialog
import app.navigation.ComposableScreen
import app.phone.openInCustomTab
import com.bluelinelabs.conductor.Controller
import coroutines.launchTagged
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import otp.content.CodeScreenContent
import otp.content.IntroScreenContent
import otp.content.RecoveryScreenContent
import otp.content.SecretScreenContent
import ui.theme.AppTheme

/**
 * Both arguments are also written into the bundle, so the bundle constructor below can rebuild the
 * screen with the same values.
 */
class SetOtpScreen(
    private val accountId: Long,
    private val onlyRecovery: Boolean = false,
) : ComposableScreen(
    bundleOf("ARG_ID" to accountId, "ARG_RECOVERY" to onlyRecovery),
) {

    /**
     * Reads the keys the primary constructor writes. If a key is missing, the values fall back to
     * 0 and false.
     */
    constructor(bundle: Bundle) : this(
        accountId = bundle.getLong("ARG_ID"),
        onlyRecovery = bundle.getBoolean("ARG_RECOVERY"),
    )

    // Resolved from Koin on first use and destroyed together with the screen
    private val viewModel: SetOtpViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The account id and recovery flag are passed as Koin parameters. The listener below is
        // registered inside the lazy block, so it is added once, on first access.
        val model = getKoin().get<SetOtpViewModel>(
            parameters = { parametersOf(accountId, onlyRecovery) },
        )
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Events are hooked up only after the view exists, because the handlers below need the
        // view or its context.
        handleActions(viewModel.events)
    }

    /**
     * The when has no else branch, so any other UiAction type is ignored.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is ToastAction -> action.show2(view)
            is DefaultDialogAction -> {
                // If the view is already detached, the dialog is skipped.
                action.show(view?.context ?: return)
            }
            is EmptyAction -> {
                // EmptyAction is treated as the signal that the flow is done. It leaves setup by
                // popping back to the account settings screen.
                router.popToTag("AccountSettingsScreen")
            }
        }
    }

    private fun onIntroFinished() {
        // The context is taken before the coroutine starts. Without a view, nothing runs, so
        // generateOtpSecret is never called.
        val context = view?.context ?: return
        mainScope.launch {
            LoadingDialog.withLoading(context) {
                viewModel.generateOtpSecret()
            }
        }
    }

    private fun onCodeFinished() {
        val context = view?.context ?: return
        mainScope.launch {
            // The loading dialog stays up for as long as the suspending enableOtp call runs.
            LoadingDialog.withLoading(context) {
                viewModel.enableOtp()
            }
        }
    }

    private fun onSecretFinished() {
        // The secret step needs no background work, so it only advances the step.
        viewModel.advanceStep()
    }

    private fun onRecoveryFinished(): Boolean {
        // The lambda in the recovery content discards this Boolean result.
        return router.handleBack()
    }

    private fun onWiki() {
        val context = view?.context ?: return
        mainScope.launchTagged("openLink", replace = false) {
            // The wiki URL comes from a suspending view model call, so it is fetched inside the
            // tagged coroutine before the tab is opened.
            val uri = viewModel.wikiUrl()
            uri.openInCustomTab(context)
        }
    }

    /**
     * message is a string resource id, passed straight to Toast.makeText. The clip is stored with
     * an empty label.
     */
    private fun copyText(text: String, message: Int) {
        val context = view?.context ?: return
        // If the clipboard service is unavailable, the copy is skipped.
        val manager = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        manager?.setPrimaryClip(ClipData.newPlainText("", text))
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun composeOn(view: ComposeView) {
        view.setContent {
            // Collecting the step as state recomposes the screen on every change. AnimatedContent
            // then animates between the step contents.
            val step by viewModel.step.collectAsState()

            AppTheme {
                AnimatedContent(targetState = step) { targetState ->
                    when (targetState) {
                        OtpSetupStep.INTRO -> {
                            IntroScreenContent(
                                onContinue = ::onIntroFinished,
                                onWiki = ::onWiki,
                            )
                        }
                        OtpSetupStep.SECRET -> {
                            // The copy action puts the raw secret on the clipboard, while the
                            // screen shows formatSecret().
                            val secret by viewModel.secret.collectAsState()
                            SecretScreenContent(
                                secretUrl = secret.url,
                                secret = secret.formatSecret(),
                                onContinue = ::onSecretFinished,
                                onCopy = {
                                    copyText(
                                        secret.secret, AccountStrings.SECRET_COPIED,
                                    )
                                },
                            )
                        }
                        OtpSetupStep.CODE -> {
                            // The typed code lives in the view model. Each edit goes through
                            // onCodeChanged, and the error message is shown as it arrives.
                            val code by viewModel.code.collectAsState()
                            val codeResultError by viewModel.codeError.collectAsState()
                            CodeScreenContent(
                                code = code,
                                onCode = viewModel::onCodeChanged,
                                errorMessage = codeResultError,
                                onContinue = ::onCodeFinished,
                            )
                        }
                        OtpSetupStep.RECOVERY -> {
                            // When copied, the codes are joined one per line. For example, ["a1",
                            // "b2"] becomes "a1\nb2".
                            val codes by viewModel.codes.collectAsState()
                            RecoveryScreenContent(
                                codes = codes,
                                onContinue = { onRecoveryFinished() },
                                onCopy = {
                                    copyText(
                                        text = codes.joinToString(separator = "\n"),
                                        message = AccountStrings.RECOVERY_CODES_COPIED,
                                    )
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    companion object
}
