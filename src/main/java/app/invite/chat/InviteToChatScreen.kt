/*
 * Hosts the invite-to-chat form as a navigable screen and stores its emails and chat id in a
 * Bundle so the screen can be rebuilt from it. The view model is created with those same
 * arguments. The role selection flows through the view model's state, and the view model's one-off
 * actions are handled once the view is created.
 */
package app.invite.chat

import android.os.Bundle
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.os.bundleOf
import app.navigation.ComposableScreen
import app.navigation.viewModel
import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import org.koin.core.parameter.parametersOf
import ui.theme.AppTheme

class InviteToChatScreen(
    emails: List<String>,
    chatId: Long,
) : ComposableScreen(bundleOf(
    ARG_EMAILS to emails.toTypedArray(),
    ARG_CHAT_ID to chatId,
)) {
    /**
     * A missing email array becomes an empty list, and a missing chat id reads as 0 because
     * Bundle.getLong defaults to 0.
     */
    constructor(bundle: Bundle) : this(
        emails = bundle.getStringArray(ARG_EMAILS)?.toList() ?: emptyList(),
        chatId = bundle.getLong(ARG_CHAT_ID),
    )

    private val viewModel: InviteToChatViewModel by viewModel { parametersOf(emails, chatId) }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        handleActions(viewModel.actions)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is ToastAction -> action.show2(view)
            // Closes the screen, same as the back navigation
            is EmptyAction -> router.popCurrentController()
            else -> {}
        }
    }

    @Composable
    override fun ComposeContent() {
        AppTheme {
            val role by viewModel.roleState.collectAsState()
            InviteToChatContent(
                emails = viewModel.emails,
                role = role,
                onRoleChange = { viewModel.roleState.value = it },
                onNavigation = { router.popCurrentController() },
                onContinue = { viewModel.invite() },
            )
        }
    }

    private companion object {
        private const val ARG_EMAILS = "ARG_EMAILS"
        private const val ARG_CHAT_ID = "ARG_CHAT_ID"
    }

}
