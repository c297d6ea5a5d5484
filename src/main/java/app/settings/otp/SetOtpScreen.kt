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
import otp.content.recoveryScreenContent
import otp.content.secretScreenContent
import ui.theme.AppTheme

class SetOtpScreen(
    private val accountId: Long,
    private val onlyRecovery: Boolean = false,
) : ComposableScreen(
    bundleOf("ARG_ID" to accountId, "ARG_RECOVERY" to onlyRecovery),
) {

    /**
     * Conductor recreates the screen through this constructor, so these keys must match the ones
     * written by bundleOf above.
     */
    constructor(bundle: Bundle) : this(
        accountId = bundle.getLong("ARG_ID"),
        onlyRecovery = bundle.getBoolean("ARG_RECOVERY"),
    )

    // Resolved from Koin on first use and destroyed together with the screen
    private val viewModel: SetOtpViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().get<SetOtpViewModel>(
            parameters = { parametersOf(accountId, onlyRecovery) },
        )
        // Registered inside the lazy block, so the listener is added only once, on first use of
        // the model.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun k(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is ToastAction -> action.show(view)
            is DefaultDialogAction -> {
                // With no view attached, the dialog is dropped.
                action.show(view?.context ?: return)
            }
            is EmptyAction -> {
                // The tag must match the one the account settings screen was pushed with, or the
                // pop finds no target.
                router.popToTag("AccountSettingsScreen")
            }
        }
    }

    private fun onIntroFinished() {
        // Context is taken before launching; if the view is already gone, the step is not started.
        val context = view?.context ?: return
        screenScope.launch {
            // The loading dialog stays up until createSecret returns or throws.
            LoadingDialog.showWhile(context) {
                viewModel.createSecret()
            }
        }
    }

    private fun onCodeFinished() {
        val context = view?.context ?: return
        screenScope.launch {
            LoadingDialog.showWhile(context) {
                viewModel.confirmCode()
            }
        }
    }

    private fun onSecretFinished() {
        viewModel.openCodeStep()
    }

    private fun onRecoveryFinished(): Boolean {
        return router.K()
    }

    private fun onWiki() {
        val context = view?.context ?: return
        // cancelPrevious = false, so a second tap does not cancel a link that is still being
        // resolved.
        jobs.launchTagged("openLink", cancelPrevious = false) {
            val uri = viewModel.wikiUri()
            uri.openInCustomTab(context)
        }
    }

    private fun copyText(text: String, message: Int) {
        val context = view?.context ?: return
        val manager = ContextCompat.getSystemService(context, ClipboardManager::class.java)
        manager?.setPrimaryClip(ClipData.newPlainText("", text))
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun composeOn(view: ComposeView) {
        view.setContent {
            val step by viewModel.step.collectAsState()

            AppTheme {
                // Each step change animates to the content for the new step.
                AnimatedContent(targetState = step) { targetState ->
                    when (targetState) {
                        OtpSetupStep.INTRO -> {
                            IntroScreenContent(
                                onStart = ::onIntroFinished,
                                onLearnMoreClick = ::onWiki,
                            )
                        }
                        OtpSetupStep.SECRET -> {
                            // The secret is only collected while the SECRET step is shown.
                            val secret by viewModel.secret.collectAsState()
                            secretScreenContent(
                                deepLink = secret.url,
                                secretValue = secret.formatSecret(),
                                onContinueClick = ::onSecretFinished,
                                onSecretCopyClick = {
                                    copyText(
                                        secret.secret, AccountStrings.SECRET_COPIED,
                                    )
                                },
                            )
                        }
                        OtpSetupStep.CODE -> {
                            val code by viewModel.code.collectAsState()
                            val codeResultError by viewModel.pushed.collectAsState()
                            CodeScreenContent(
                                codeValue = code,
                                onValueChange = viewModel::onCode,
                                codeResultError = codeResultError,
                                onPinFilled = ::onCodeFinished,
                            )
                        }
                        OtpSetupStep.RECOVERY -> {
                            val codes by viewModel.codes2.collectAsState()
                            recoveryScreenContent(
                                recoveryCodes = codes,
                                onContinueClick = ::onRecoveryFinished,
                                onCopyClick = {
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
