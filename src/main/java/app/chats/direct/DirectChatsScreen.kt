/*
 * Shows a screen of direct chats with an employees row, a search app bar and loading, error and
 * empty states, all driven by flows from StatusViewModel. Compose state flows out through
 * snapshotFlow collectors that push the search query and the visible chat range into the view
 * model. The item list and the list state flow back in through collectAsState. A query change
 * raises a flag that the next item emission consumes to scroll both lists to the start. Clicks
 * either navigate directly or, for an employee, look up or create a dialog through ChatRepository
 * behind a loading dialog. The add-employee action checks the user's role first.
 */
package app.chats.direct

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import actions2.SnackbarAction
import chats.direct.compose.AppbarSelector
import chats.direct.compose.ContentSelector
import chats.direct.compose.DirectChats
import chats.direct.compose.EmptyDirectChats
import chats.direct.compose.EmployeesRow
import chats.direct.compose.InviteAskingAdminDialog
import chats.direct.compose.ScreenContent
import app.compose.utils.IconButton
import app.compose.utils.rememberDerivedStateOf
import app.compose.utils.visibleItemsPositions
import deeplink.PlainChatDeeplink
import app.dialogs.LoadingDialog
import screen.invite.InviteEmployeeScreen
import app.company.employees.CompanyEmployeesScreen
import app.navigation.ComposableScreen
import app.navigation.getViewContext
import app.navigation.navigate
import app.ui.compose.SimpleAppbar
import app.search.SearchAppBar
import app.ui.designsystem.renderErrorState
import com.belbero.model.user.Role
import com.belbero.repository.chat.ChatRepository
import coroutines.launchTagged
import datapoint.Result
import kotlinx.collections.immutable.toImmutableList
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import ui.list.ListPositions
import ui.list.ListState

internal class DirectChatsScreen : ComposableScreen() {
    /**
     * Created once per screen instance, so its flows outlive recompositions of ComposeContent.
     */
    private val viewModel: StatusViewModel = StatusViewModel(mainJob)
    /**
     * Kept as a field so handleAddEmployeeClick, which runs outside composition, can open the
     * dialog; InviteAskingAdminDialog receives this same MutableState.
     */
    private val showNoPermissionDialog: MutableState<Boolean> = mutableStateOf(
        value = false,
    )
    /**
     * Null means search mode is off, while an empty string means the search bar is open with no
     * text. The search icon sets "", and the bar's navigation sets null.
     */
    private val searchQuery: MutableState<String?> = mutableStateOf(
        value = null,
    )

    // Set whenever the search query changes; the next list update scrolls both lists back to the start.
    private var employeeAddPending: Boolean = false

    @Composable
    override fun ComposeContent() {
        // Each list keeps its own scroll state, so the employees row scrolls independently of the
        // chat list.
        val chatsListState = rememberLazyListState()
        val employeesListState = rememberLazyListState()
        // LOADING is the initial value, so the loading content shows until the view model's first
        // emission.
        val chatsState: ListState by viewModel.getState3()
            .collectAsState(
                initial = ListState.LOADING,
            )
        val items: List<ListEntry> by viewModel.getState()
            .collectAsState(
                initial = emptyList(),
            )

        // The first EmployeesEntry in the items, if any. When it is null, the add-employee action
        // is hidden.
        val employeesEntry: EmployeesEntry? by rememberDerivedStateOf {
            items
                .filterIsInstance<EmployeesEntry>()
                .firstOrNull()
        }

        // Delegates to the screen-level searchQuery, so every write here also reaches the
        // collector started below.
        var searchText: String? by searchQuery

        val hasActiveSearch: Boolean by rememberDerivedStateOf {
            searchText != null
        }

        // Only the chat list's visible positions are reported; the employees row is not tracked.
        val listPositions: State<ListPositions> = chatsListState.visibleItemsPositions()

        // snapshotFlow re-emits whenever the positions change, and each new range is forwarded to
        // the view model.
        LaunchedEffect(listPositions) {
            snapshotFlow(listPositions::value)
                .collect { positions: ListPositions ->
                    viewModel.onVisibleRangeChanged(
                        range = positions,
                    )
                }
        }

        // The key is a field that never changes, so this collector runs for the composition's
        // whole lifetime. snapshotFlow emits the current value first, so setQuery(null) runs at
        // start and also raises the scroll flag.
        LaunchedEffect(searchQuery) {
            snapshotFlow(searchQuery::value)
                .collect { query: String? ->
                    viewModel.setQuery(
                        query = query,
                    )

                    employeeAddPending = true
                }
        }

        // This is a second collection of getState, separate from collectAsState above, used only
        // to trigger the pending scroll after new items arrive.
        LaunchedEffect(chatsListState, employeesListState) {
            viewModel.getState()
                .collect {
                    if (employeeAddPending) {
                        employeeAddPending = false
                        // The flag is cleared before scrolling, so a later emission without a new
                        // query leaves the scroll position alone.
                        chatsListState.requestScrollToItem(0)
                        employeesListState.requestScrollToItem(0)
                    }
                }
        }

        // hasActiveSearch picks between the search bar and the plain title bar.
        ScreenContent(
            appbar = {
                AppbarSelector(
                    hasActiveSearch,
                    {
                        // The null query is shown as empty text, and navigation out of the bar
                        // sets null to leave search mode.
                        SearchAppBar(
                            query = searchText ?: "",
                            onQueryChange = { query: String ->
                                searchText = query
                            },
                            onNavigation = { searchText = null },
                            hint = stringResource(R.string.search_hint),
                        )
                    },
                    {
                        SimpleAppbar(
                            title = stringResource(R.string.direct_chats_title),
                            color = MaterialTheme.colorScheme.surface,
                            actions = {
                                if (employeesEntry != null) {
                                    IconButton(
                                        R.drawable.ic_add_employee,
                                        ::handleAddEmployeeClick,
                                        tint = MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                                IconButton(
                                    R.drawable.ic_search,
                                    { searchText = "" },
                                    tint = MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            onNavigationClick = ::navigateBack,
                            modifier = Modifier.zIndex(1f),
                        )
                    },
                )
            },
        ) {
            // chatsState picks which of the loading, error, empty or list content is shown.
            ContentSelector(
                chatsState,
                DirectChatsComposables.loading,
                {
                    // Retry goes through handleError, which asks the view model to reload.
                    renderErrorState(
                        onRetry = ::handleError,
                    )
                },
                {
                    // Even with no chats, the employees row is still shown, so a chat can be
                    // started from it.
                    EmptyDirectChats(
                        {
                            EmployeesRow(
                                employeesListState,
                                employeesEntry,
                                hasActiveSearch,
                                ::handleEmployeeClick,
                                ::handleAddEmployeeClick,
                                ::handleAllEmployeesClick,
                            )
                        },
                        { placeQueryText ->
                            // The no-results line is for a search that found nothing.
                            if (chatsState == ListState.EMPTY_SEARCH) placeQueryText(searchText ?: "")
                        },
                    )
                },
            ) {
                // The items are copied into an immutable list on each recomposition. Each
                // EmployeesEntry renders through the lambda with the shared employeesListState.
                DirectChats(
                    chatsListState,
                    items.toImmutableList(),
                    { entry: EmployeesEntry ->
                        EmployeesRow(
                            employeesListState,
                            entry,
                            hasActiveSearch,
                            ::handleEmployeeClick,
                            ::handleAddEmployeeClick,
                            ::handleAllEmployeesClick,
                        )
                    },
                    ::handleChatClick,
                    Modifier.fillMaxSize(),
                )
            }
        }

        // This dialog reads the same state that handleAddEmployeeClick sets to true.
        InviteAskingAdminDialog(
            dialogVisibilityState = showNoPermissionDialog,
        )
    }

    private fun handleChatClick(chat: DirectChat) {
        navigate(
            deeplink = PlainChatDeeplink(
                chatId = chat.chatId,
            ),
            router = getRouter(),
        )
    }

    /**
     * The coroutine tag includes the employee id, so each employee gets a distinct tag, for
     * example "chat_with_42".
     */
    private fun handleEmployeeClick(employee: Employee) {
        mainScope.launchTagged(
            tag = "chat_with_${employee.id}",
        ) {
            val repository: ChatRepository by inject()

            // Without a view context, the click does nothing: no loading dialog, no request.
            val view = getViewContext()
                ?: return@launchTagged

            LoadingDialog.withLoading(
                context = view,
            ) {
                // A Success navigates to the returned chat's id, and an Error shows a snackbar.
                // Any other Result leads to no action once the loading dialog closes.
                val result = repository.findOrCreateDialog(
                    userId = employee.id,
                )

                if (result is Result.Success) {
                    navigate(
                        deeplink = PlainChatDeeplink(
                            chatId = result.value.id,
                        ),
                        router = getRouter(),
                    )
                }

                if (result is Result.Error) {
                    handleAction(
                        action = SnackbarAction(textRes = R.string.chat_open_error),
                    )
                }
            }
        }
    }

    /**
     * The role is fetched again on each click and awaited before anything is shown.
     */
    private fun handleAddEmployeeClick() {
        val scope = mainScope

        scope.launch {
            val userRole = viewModel.getUserRole().await()
            // Only ADMIN reaches the invite screen; every other role opens the no-permission
            // dialog instead.
            if (userRole == Role.ADMIN) {
                navigate(
                    screen = InviteEmployeeScreen(),
                    router = getRouter(),
                    delay = 0L,
                )
            } else {
                showNoPermissionDialog.value = true
            }
        }
    }

    private fun handleAllEmployeesClick() {
        navigate(
            screen = CompanyEmployeesScreen(),
            router = getRouter(),
            delay = 0L,
        )
    }

    private fun handleError() {
        viewModel.reloadChat()
    }

    /**
     * Pops this controller from the router rather than navigating to a fixed screen.
     */
    private fun navigateBack() {
        router.popController(this)
    }
}
