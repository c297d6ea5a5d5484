/*
 * Shows one user's profile and the chats shared with them as a Conductor screen whose content is
 * drawn with Compose. The screen creates a view model for the user up front and a paging data
 * source for shared chats on first use, and it destroys each in a postDestroy listener. The
 * composed content animates between an error view and a four-part layout (navbar, preview card,
 * info section, shared-chats tab), and every part sends its UI events back to the view model. An
 * OpenUserAction from the view model's action flow opens a bottom sheet whose entries depend on
 * the rights in the current content state.
 */
package user.preview

import actions2.UiAction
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
import app.chat.ui2.SharedChatsTab
import components.UserInfoSection
import user.preview3.UserPreviewCard
import user.preview3.UserScreenNavbar
import kotlinx.coroutines.delay
import user.preview.ui.ErrorContent
import user.preview.ui.UserScreenLayout
import ui.bottomsheet.actions.SheetSection
import app.profile.OpenUserAction
import app.profile.ScreenState
import app.profile.UserScreenAction
import pagination.PaginationEffect
import paging.collectAsPagingState
import resources.R
import app.navigation.ComposableScreen
import com.bluelinelabs.conductor.Controller
import ui.bottomsheet.BottomSheetActions

class UserScreen(
    private val userId: Long,
) : ComposableScreen(bundleOf("USER_ID" to userId)) {

    /**
     * Rebuilds the screen from its arguments bundle by reading the id the primary constructor
     * stored under "USER_ID"; a bundle without that key yields -1.
     */
    @Suppress("unused")
    constructor(arguments: Bundle) : this(arguments.getLong("USER_ID", -1))

    private val viewModel = UserPreviewViewModel(userId)

    /**
     * Lazy, so the data source and its destroy listener exist only after ComposeContent first
     * reads chatTasks; a screen that never composes never creates or destroys one.
     */
    private val chatTasks: SharedChatsDataSource by lazy {
        SharedChatsDataSource(userId).also { dataSource ->
            addLifecycleListener(
                object : Controller.LifecycleListener() {
                    override fun postDestroy(controller: Controller) {
                        dataSource.destroy()
                    }
                }
            )
        }
    }

    /**
     * The view model is built eagerly with the screen, so its teardown listener is registered at
     * construction rather than on first use.
     */
    init {
        addLifecycleListener(
            object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    viewModel.destroy()
                }
            }
        )
    }

    /**
     * Hooks the view model's action flow into handleAction once a context exists.
     */
    override fun onContextAvailable(context: Context) {
        handleActions(viewModel.uiActionFlow)
    }

    /**
     * OpenUserAction is consumed here to open the action menu and is never passed to the base
     * class; every other action falls through to super.
     */
    override fun handleAction(action: UiAction) {
        if (action is OpenUserAction) {
            showActionMenu(viewModel.uiState.value, viewModel::onUiEvent)
            return
        }
        super.handleAction(action)
    }

    @Composable
    override fun ComposeContent() {
        val uiState by viewModel.uiState.collectAsState()
        val isCurrentUser = viewModel.isCurrentUser
        // The preview card's isOnline argument is fed from the view model's isStranger flow.
        val isOnline by viewModel.isStranger.collectAsState()
        val sharedChatsState by chatTasks.listState.collectAsPagingState()

        // contentKey reduces the state to error or not, so a change between two non-error states
        // keeps the same content and runs no transition; only entering or leaving Error animates,
        // with the direction chosen by whether the target is Error.
        AnimatedContent<ScreenState>(
            targetState = uiState,
            label = "UserScreenOnlineStateAnimation",

            contentKey = { uiState -> uiState is ScreenState.Error },
            transitionSpec = {
                if (targetState is ScreenState.Error) {
                    (fadeIn() + slideInVertically { it / 8 }) togetherWith
                        (fadeOut() + scaleOut(targetScale = 0.8f))
                } else {
                    (fadeIn() + scaleIn(initialScale = 0.8f)) togetherWith
                        (fadeOut() + slideOutVertically { it / 8 })
                }
            }
        ) { state ->
            if (state is ScreenState.Error) {
                ErrorContent(
                    uiState = state,
                    onUiEvent = viewModel::onUiEvent
                )
            } else {
                val scrollState = rememberScrollState()

                // Sections get elevated shortly after their content has settled.
                val elevatedInformation by produceState(false, state::class) {
                    delay(200)
                    value = state is ScreenState.Content
                }

                val listState = rememberLazyListState()

                // Passes scroll position changes of the shared-chats list to the data source,
                // which decides when to load more pages.
                PaginationEffect(listState) { action -> chatTasks.onListPositionsChanged(action) }

                // Keyed on whether the list has items, so it restarts only when the list goes from
                // empty to non-empty or back; after 200 ms the highlight follows the current
                // hasItems value.
                val elevatedSharedChats by produceState(false, sharedChatsState.hasItems()) {
                    delay(200)
                    value = sharedChatsState.hasItems()
                }

                UserScreenLayout(
                    isCurrentUser,
                    navbar = { layoutState ->
                        UserScreenNavbar(
                            layoutState = layoutState,
                            uiState = state,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    preview = { layoutState ->
                        UserPreviewCard(
                            layoutState = layoutState,
                            uiState = state,
                            isOnline = isOnline,
                            isCurrent = isCurrentUser,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    info = { layoutState ->
                        UserInfoSection(
                            layoutState = layoutState,
                            uiState = state,
                            scrollState = scrollState,
                            elevated = elevatedInformation,
                            onUiEvent = viewModel::onUiEvent
                        )
                    },
                    chats = { layoutState ->
                        SharedChatsTab(
                            layoutState = layoutState,
                            lazyListState = listState,
                            paginationState = sharedChatsState,
                            highlightSelected = elevatedSharedChats,
                            onClick = viewModel::onChatTask,
                            onRetry = { chatTasks.retry() }
                        )
                    }
                )
            }
        }
    }

    /**
     * Builds the menu only when an activity is attached and the state yields content with both
     * rights and a user; otherwise it returns without showing anything.
     */
    fun showActionMenu(uiState: ScreenState, onUiEvent: (UserScreenAction) -> Unit) {
        val activity = activity ?: return
        val rights = uiState.asContent()?.userRights ?: return
        val currentUser = uiState.asContent()?.user ?: return

        BottomSheetActions(
            context = activity,
            onDismiss = {},
            dividerMode = SheetSection.ACTIONS,
            useM3Style = false,
        ).apply {
            // The title and all actions are added only when rights.hasAny holds, so without it the
            // sheet stays empty and is not shown.
            if (rights.hasAny) {
                title(
                    stringRes = R.string.user_actions
                )

                if (rights.copyLink) {
                    addSimpleAction(
                        iconRes = R.drawable.ic_link,
                        titleRes = R.string.copy_user_link
                    ) {
                        onUiEvent(UserScreenAction.CopyUserLink)
                    }
                }

                // A status counts as set only when it exists and is valid; a null status is
                // treated as unset.
                val currentValid = currentUser.status?.isValid == true
                if (rights.setStatus) {
                    // The icon and label switch between clear and set, but both variants send the
                    // same EditStatus event.
                    val icon = if (currentValid) R.drawable.ic_status_clear else R.drawable.ic_status_set
                    val label = if (currentValid) R.string.clear_status else R.string.set_status
                    addSimpleAction(
                        iconRes = icon,
                        titleRes = label
                    ) {
                        onUiEvent(UserScreenAction.EditStatus)
                    }
                }

                if (rights.editProfile) {
                    addSimpleAction(
                        iconRes = R.drawable.ic_edit,
                        titleRes = R.string.edit_profile
                    ) {
                        onUiEvent(UserScreenAction.EditProfile)
                    }
                }
            }
        }.takeIf { menu -> !menu.hasNoActions() }?.show()
    }
}
