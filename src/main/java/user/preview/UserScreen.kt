package user.preview

import action.ScreenAction
import android.content.Context
import android.os.Bundle
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.core.os.bundleOf
import user.preview2.SharedChatsDataSource
import components.SharedChatsSection
import components.UserInfoSection
import user.preview3.UserPreviewCard
import user.preview3.UserScreenNavbar
import kotlinx.coroutines.delay
import user.preview.ui.ErrorContent
import user.preview.ui.UserScreenLayout
import ui.bottomsheet.actions.SheetSection
import model.ShowActions
import model.UiEvent
import model.UiState
import pagination.PaginationEffect
import paging.collectAsPagingState
import resources.R
import screen.ComposeScreen
import screen.findContext
import ui.bottomsheet.BottomSheetActions

/**
 * The id is also stored under "USER_ID" so the Bundle constructor can rebuild this screen.
 */
class UserScreen(
    private val userId: Long,
) : ComposeScreen(bundleOf("USER_ID" to userId)) {

    /**
     * Reads the same key the primary constructor writes. A missing key yields -1.
     */
    @Suppress("unused")
    constructor(arguments: Bundle) : this(arguments.getLong("USER_ID", -1))

    private val viewModel = UserPreviewViewModel(userId)

    /**
     * Created lazily on first use, so the listener that calls destroy() on this data source is
     * registered only then, and only once.
     */
    private val chatTasks: SharedChatsDataSource by lazy {
        SharedChatsDataSource(userId).also { dataSource ->
            addLifecycleListener(
                object : Z4.d_2.e_2() {
                    override fun k(controller: Z4.d_2) {
                        dataSource.destroy()
                    }
                }
            )
        }
    }

    init {
        addLifecycleListener(
            object : Z4.d_2.e_2() {
                override fun k(controller: Z4.d_2) {
                    viewModel.destroy()
                }
            }
        )
    }

    override fun n0(context: Context) {
        observeActions(viewModel.actions)
    }

    override fun onAction(action: ScreenAction) {
        // ShowActions builds the menu from the current state value. Every other action goes to the
        // superclass.
        if (action is ShowActions) {
            showActionMenu(viewModel.uiState.value, viewModel::onUiEvent)
            return
        }
        super.onAction(action)
    }

    @Composable
    override fun Content() {
        val uiState by viewModel.uiState.collectAsState()
        val isCurrentUser = viewModel.isCurrentUser
        val sharedPreviouslyElevated by viewModel.sharedPreviouslyElevated.collectAsState()
        val sharedChatsState by chatTasks.sharedChats.collectAsPagingState()

        AnimatedContent<UiState>(
            targetState = uiState,
            label = "UserScreenOnlineStateAnimation",

            contentKey = { uiState -> uiState is UiState.Error },
            transitionSpec = {
                if (targetState is UiState.Error) {
                    (fadeIn() + slideInVertically { it / 8 }) togetherWith
                        (fadeOut() + scaleOut(targetScale = 0.8f))
                } else {
                    (fadeIn() + scaleIn(initialScale = 0.8f)) togetherWith
                        (fadeOut() + slideOutVertically { it / 8 })
                }
            }
        ) { state ->
            if (state is UiState.Error) {
                ErrorContent(
                    state = state,
                    onUiEvent = viewModel::onUiEvent
                )
            } else {
                // The scroll and list states are remembered inside the non-error branch, so they
                // start over after the content comes back from Error.
                val scrollState = rememberScrollState()

                // Sections get elevated shortly after their content has settled.
                val elevatedInformation by produceState(false, state::class) {
                    // Keyed on the state's class, so the 200 ms delay restarts only when the state
                    // type changes. Elevation turns on only for Loaded and drops back to false for
                    // any other non-error state.
                    delay(200)
                    value = state is UiState.Loaded
                }

                val listState = rememberLazyListState()

                PaginationEffect(listState) { action -> chatTasks.firstVisibleAction(action) }

                // Restarts whenever shared chats gain or lose items. After 200 ms, elevation
                // matches whether items exist.
                val elevatedSharedChats by produceState(false, sharedChatsState.hasItems()) {
                    delay(200)
                    value = sharedChatsState.hasItems()
                }

                UserScreenLayout(
                    isCurrentUser,
                    header = { layoutState ->
                        UserScreenNavbar(
                            layoutState = layoutState,
                            uiState = state,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    summary = { layoutState ->
                        UserPreviewCard(
                            layoutState = layoutState,
                            uiState = state,
                            elevateSharedChats = sharedPreviouslyElevated,
                            isCurrentUser = isCurrentUser,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    information = { layoutState ->
                        UserInfoSection(
                            layoutState = layoutState,
                            uiState = state,
                            scrollState = scrollState,
                            elevated = elevatedInformation,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    sharedChats = { layoutState ->
                        SharedChatsSection(
                            layoutState = layoutState,
                            listState = listState,
                            state = sharedChatsState,
                            elevated = elevatedSharedChats,
                            onOpenChat = viewModel::openChat,
                            onRetry = chatTasks::retry
                        )
                    }
                )
            }
        }
    }

    fun showActionMenu(uiState: UiState, onUiEvent: (UiEvent) -> Unit) {
        // With no context, or no loaded rights and user, the method returns and shows nothing.
        val activity = findContext() ?: return
        val rights = uiState.loaded?.rights ?: return
        val currentUser = uiState.loaded?.user ?: return

        // A menu with no entries, for example when hasActions is false, is never shown.
        BottomSheetActions(
            activity = activity,
            onDismiss = {},
            sectionOrder = SheetSection.ACTIONS,
            menuCollapsed = false,
        ).apply {
            if (rights.hasActions) {
                Header(
                    label = R.string.user_actions
                )

                if (rights.canCopyLink) {
                    Action(
                        icon = R.drawable.ic_link,
                        label = R.string.copy_user_link
                    ) {
                        onUiEvent(UiEvent.CopyUserLink)
                    }
                }

                // The status counts as set only when it is non-null and valid. A null status
                // offers "set status".
                val currentValid = currentUser.status?.isValid() == true
                if (rights.canEditStatus) {
                    val icon = if (currentValid) R.drawable.ic_status_clear else R.drawable.ic_status_set
                    val label = if (currentValid) R.string.clear_status else R.string.set_status
                    Action(
                        icon = icon,
                        label = label
                    ) {
                        onUiEvent(UiEvent.EditStatus)
                    }
                }

                if (rights.canEditProfile) {
                    Action(
                        icon = R.drawable.ic_edit,
                        label = R.string.edit_profile
                    ) {
                        onUiEvent(UiEvent.EditProfile)
                    }
                }
            }
        }.takeIf { menu -> !menu.isEmpty() }?.show()
    }
}
