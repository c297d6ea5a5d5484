/*
 * Shows a screen for picking users, backed by a SelectUsersViewModel that Koin builds from the
 * SelectionParameters given to the screen. The Compose content collects the query, the selection,
 * the listed users and the invite state from the view model, and it reports the list's visible
 * range back to childJob. The view model's events reach the screen in two ways: IndexAction
 * scrolls the list, and EmptyAction closes the screen. On EmptyAction with AddToChat parameters
 * and at least one selected invite, the screen first opens InviteToChatScreen with those emails.
 * The parameters are stored in the bundle under ARG_PARAMS so that the Bundle constructor can
 * rebuild the screen.
 */
package select.users

import android.os.Bundle
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import actions2.EmptyAction
import actions2.IndexAction
import actions2.UiAction
import coroutines.launchIn
import app.invite.chat.InviteToChatScreen
import app.invite.InviteState
import app.navigation.ComposableScreen
import app.phone.isAtLeastTiramisu
import app.ui.buttons.FloatingActionButton
import app.ui.compose.SimpleAppbar
import app.compose.utils.visibleItemsPositions
import com.belbero.model.user.select.SelectableUser
import com.belbero.model.user.select.SelectionParameters
import kotlinx.coroutines.flow.filterIsInstance
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import select.users.components.SelectableUsersList
import select.users.components.SelectableUsersStateIndicator
import select.users.components.SelectedChipsRow

class SelectUsersScreen(
    private val parameters: SelectionParameters
) : ComposableScreen(bundleOf(ARG_PARAMS to parameters)) {

    /**
     * Rebuilds the screen from its saved bundle. On Tiramisu and later it uses the typed
     * getParcelable overload, and on older releases the generic one. If the entry is missing, it
     * throws IllegalStateException instead of building a screen without parameters.
     */
    constructor(bundle: Bundle) : this(
        (if (isAtLeastTiramisu()) {
            bundle.getParcelable(ARG_PARAMS, SelectionParameters::class.java)
        } else {
            bundle.getParcelable<SelectionParameters>(ARG_PARAMS)
        }) ?: throw IllegalStateException("No parcelable in the bundle with key $ARG_PARAMS")
    )

    /**
     * Resolved lazily through Koin, with the parameters passed as definition parameters.
     */
    private val viewModel: SelectUsersViewModel by inject { parametersOf(parameters) }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Hands the view model's events to handleActions. Of those events, handleAction below acts
        // only on EmptyAction.
        handleActions(viewModel.events)
    }

    override fun handleAction(action: UiAction) {
        when (action) {
            is EmptyAction -> {
                // Only AddToChat parameters carry a chat id. Any other parameter type gives null
                // here, which skips the invite step.
                val chatId = (parameters as? SelectionParameters.AddToChat)?.userGroup?.chatId

                // Reads the selection at the moment of the event. Only Invite entries are kept,
                // and only their emails go to the invite screen.
                val invites = viewModel.selectedUsers.value.filterIsInstance<SelectableUser.Invite>()
                if (chatId != null && invites.isNotEmpty()) {
                    navigate(
                        InviteToChatScreen(
                            invites.map { it.email },
                            chatId
                        ),
                        router,
                        0L
                    )
                }

                // Runs whether or not the invite screen was opened, so EmptyAction always closes
                // this screen after any navigation.
                router.popController(this)
            }

            else                -> Unit
        }
    }

    @Composable
    override fun ComposeContent() {
        val query by viewModel.queryState.collectAsState()
        val selected by viewModel.selectedUsers.collectAsState(emptySet())
        val users by viewModel.childJob.itemsFlow.collectAsState(emptyList())
        val currentState by viewModel.invites.collectAsState(InviteState.Loading)
        val state = rememberLazyListState()
        val positions by state.visibleItemsPositions()

        // snapshotFlow turns the positions state into a flow, and each new value is forwarded to
        // childJob. The effect is keyed on the list state, so it restarts only if that state
        // object changes.
        LaunchedEffect(state) {
            snapshotFlow { positions }.collect { positions ->
                viewModel.childJob.onVisibleRangeChanged(
                    firstVisible = positions.firstVisible,
                    lastVisible = positions.lastVisible,
                    count = positions.count
                )
            }
        }

        // Each time the invite state becomes Loading, the list jumps to its top so that fresh
        // results start from the first item.
        LaunchedEffect(currentState) {
            if (currentState is InviteState.Loading) {
                state.scrollToItem(0)
            }
        }

        // Keyed on Unit, so the collector starts once while this content stays in composition. It
        // animates a scroll to the index carried by each IndexAction.
        LaunchedEffect(Unit) {
            viewModel.events
                .filterIsInstance<IndexAction>()
                .launchIn(this) { action ->
                    state.animateScrollToItem(action.index)
                }
        }

        Box(modifier = Modifier) {
            Column(modifier = Modifier) {
                SimpleAppbar(
                    title = stringResource(parameters.title),
                    onNavigationClick = ::onBackPressed
                )
                // Holds an email only while the state is InviteEmail. Otherwise it is null.
                val email = (currentState as? InviteState.InviteEmail)?.email
                SelectedChipsRow(
                    items = selected,
                    onClick = ::onUserSelected,
                    query = query,
                    onQueryChange = ::onQueryChanged,
                    email = email,
                    onEmail = ::onSubmit,
                )
                SelectableUsersList(
                    listState = state,
                    state = currentState,
                    items = users,
                    selectedItems = selected,
                    onItemSelected = ::onUserToggled,
                )
                SelectableUsersStateIndicator(currentState)
            }
            val selectedCandidates = selected.isNotEmpty()
            // The continue button shows only while at least one user is selected. The union of the
            // navigation-bar and IME insets, limited to the bottom edge, keeps it above whichever
            // of the two is taller.
            AnimatedVisibility(
                visible = selectedCandidates,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp)
                    .windowInsetsPadding(
                        WindowInsets.navigationBars
                            .union(WindowInsets.ime)
                            .only(WindowInsetsSides.Bottom)
                    ),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut(),
            ) {
                FloatingActionButton(
                    iconRes = R.drawable.ic_continue,
                    onClick = viewModel::onContinue
                )
            }
        }
    }

    private fun onBackPressed() {
        router.popCurrentController()
    }

    private fun onUserSelected(user: SelectableUser) {
        // Tapping a chip does not deselect the user. It asks the view model to scroll the list to
        // that user.
        viewModel.scrollToItem(user)
    }

    private fun onQueryChanged(query: String) {
        // Writes straight into the view model's query state, which the chips row reads back
        // through collectAsState.
        viewModel.queryState.value = query
    }

    private fun onSubmit() {
        viewModel.inviteByEmail()
    }

    private fun onUserToggled(item: SelectableUser, selected: Boolean) {
        viewModel.setUserSelected(item, selected)
    }

    companion object {
        /**
         * The same key serves the primary constructor's bundle and the Bundle constructor's
         * lookup.
         */
        private const val ARG_PARAMS = "ARG_PARAMS"
    }
}
