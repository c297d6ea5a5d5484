/*
 * Shows one chat's details. createBinding connects the collapsing app bar, the toolbar, the header
 * views, the mute row and the tabs to flows from a DiscussionDetailsViewModel. The small helper
 * classes in this package call back into viewModel and handleAction. The chatId and scopeUuid pair
 * keys the view model and is passed to the edit and tab screens.
 */
package chat.discussion

import actions2.EmptyAction
import actions2.IntentAction
import actions2.MultiAction
import actions2.SnackbarAction
import actions2.UiAction
import actions2.ViewAction
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import bindings.bindText
import app.zaldeto.ZaldeToScreen
import chat.R
import app.chat.ui.ChatActionsHost
import app.chat.ui.chatActions
import com.belbero.model.folder.asFolderChat
import chat.chatScope
import app.chat.role.DiscussionEditScreen
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.switchmaterial.SwitchMaterial
import dev.chrisbanes.insetter.applyInsetter
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.rootRouter
import com.belbero.images.view.AvatarImageView
import app.ui.extensions.bindAvatar
import ui.view.addItem
import ui.view.addOverflowItem
import ui.view.resolveColor
import kotlinx.coroutines.Dispatchers
import androidx.core.view.ViewCompat

class DiscussionDetailsScreen(
    internal val chatId: Long,
    internal val scopeUuid: String,
) : BindableScreen(
    bundleOf("chat_id" to chatId, "scope_uuid" to scopeUuid)
), ChatActionsHost {

    /**
     * Rebuilds the screen from its saved args. A missing chat_id reads as 0, and a missing
     * scope_uuid is replaced by a new random UUID, so that scope key cannot match an earlier one.
     */
    constructor(args: Bundle) : this(
        chatId = args.getLong("chat_id"),
        scopeUuid = args.getString("scope_uuid") ?: UUID.randomUUID().toString()
    )

    /**
     * Resolved through chatScope with the same chatId and scopeUuid that DiscussionEditScreen,
     * DiscussionMembersScreen and DiscussionBotsScreen receive.
     */
    internal val viewModel: DiscussionDetailsViewModel by chatScope(chatId, scopeUuid)

    override fun createBinding() = bindLayout(R.layout.controller_discussion_details) { rootView ->
        // Becomes true once the app bar is collapsed far enough to show the chat header in the toolbar
        val menuVisibility = MutableStateFlow(false)

        bind<AppBarLayout>(R.id.appBar) {
            this.view.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val offset = abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange.toFloat()
                menuVisibility.value = offset >= 0.6
            })
        }

        bind<View>(R.id.headerContainer) {
            ViewCompat.setOnApplyWindowInsetsListener(view, null)
        }

        bind<MaterialToolbar>(R.id.toolbar) {
            view.applyInsetter {
                type(statusBars = true, displayCutout = true) {
                    padding()
                }
            }

            view.setNavigationOnClickListener { router.handleBack() }

            // The edit item starts visible; the permissions observer below sets its actual
            // visibility.
            view.menu.addItem(
                R.id.editOption, R.string.edit, R.drawable.ic_edit,
                iconTint = android.content.res.ColorStateList.valueOf(resolveColor(R.color.toolbarIcon, this@bindLayout.context)),
                showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
                visible = true,
            ) {
                rootRouter.pushController(DiscussionEditScreen(chatId, scopeUuid))
            }

            observe(viewModel.permissionsFlow()) { ToolbarPermissionsUpdater(this@bind)(it) }

            // The overflow item opens the chat actions menu, and ToolbarMenuShower makes it
            // visible once chat values arrive.
            view.menu.addOverflowItem(view.context, R.id.overflowOption, R.drawable.ic_more, false) {
                // Launched in a coroutine because showChatActions suspends until the first chat
                // and permissions values exist.
                mainScope.launch {
                    ChatActionsLauncher(this@DiscussionDetailsScreen, this@bind)()
                }
            }

            observe(viewModel.chatFlow()) { ToolbarMenuShower(this@bind)() }

            // The toolbar title and subtitle follow the chat only while the bar is collapsed; when
            // it is expanded, PublicChatFilter yields null and ToolbarHeaderBinder clears both.
            // The chat side re-emits only on a name change, so an archived or channel change alone
            // shows up only when the collapsed flag or the name next changes.
            combine(
                viewModel.chatFlow().distinctUntilChangedBy { it.name },
                menuVisibility
            ) { chat, collapsed -> PublicChatFilter().filterChat(chat, collapsed) }
                .let { property(it, Dispatchers.Main.immediate, ToolbarHeaderBinder(this@bind, this@bindLayout)) }
        }

        bind<View>(R.id.statusBarOverlay) {
            view.applyInsetter {
                type(statusBars = true, displayCutout = true) {
                    padding()
                }
            }
        }

        bind<TextView>(R.id.title) {
            val nameFlow = viewModel.chatFlow()

            // NameMapCollector skips chats with a null name, so the title keeps its last text.
            bindText(NameFlowMapper(nameFlow))

            // Rebinds only when public or archived changes, not on every chat
            // update.
            observe(
                viewModel.chatFlow().distinctUntilChangedBy { it.public to it.archived }
            ) { ChatBadgeBinder(this@bind)(it) }
        }

        bind<TextView>(R.id.name) {
            bindText(SubtitleFlowMapper(viewModel.chatFlow(), this@bindLayout))
        }

        bind<AvatarImageView>(R.id.avatar) {
            bindAvatar(AvatarFlowMapper(viewModel.chatFlow()))
        }

        bind<View>(R.id.avatarClick) {
            view.setOnClickListener(
                AvatarClickListener(300L, false, this@DiscussionDetailsScreen, this@bindLayout)
            )
        }

        bind<View>(R.id.switchRow) {
            val switchBinder = findChildBinder<SwitchMaterial>(R.id.switchView) {
                // take(1) sets the switch from the first chat only; later chat updates do not move
                // it.
                it.observe(viewModel.chatFlow().take(1)) { chat -> MuteSwitchBinder(it)(chat) }

                // Every checked change is forwarded to muteNotifications, including one caused by
                // the row click below.
                it.view.setOnCheckedChangeListener { _, isChecked ->
                    viewModel.muteNotifications(isChecked)
                }
            }

            // Tapping anywhere on the row toggles the switch, at most once per 300 ms.
            view.setOnClickListener(SwitchToggleClickListener(300L, false, switchBinder))
        }

        // Launched because TabsBinder suspends on canAddMembers and on the first chat.
        immediateScope.launch {
            TabsBinder(this@DiscussionDetailsScreen, rootView)()
        }
    }

    internal suspend fun showChatActions(context: Context) {
        // Both values are read once, and the menu's actions capture this chat, so they act on the
        // state at the moment the menu opened.
        val chat = viewModel.chatFlow().first()
        val permissions = viewModel.permissionsFlow().first()
        chatActions(context, immediateScope, chat.asFolderChat(), null, permissions) {
            switchChatAccess { PublicToggleAction(this@DiscussionDetailsScreen, chat)() }
            switchMute { MuteDurationAction(this@DiscussionDetailsScreen).onDurationChosen(it) }
            // Only one of archive and unarchive is offered, chosen by this snapshot's archived
            // flag.
            if (chat.archived) {
                unarchive { UnarchiveAction(this@DiscussionDetailsScreen, chat).onActionConfirmed(it) }
            } else {
                archive { ArchiveAction(this@DiscussionDetailsScreen, chat).onActionConfirmed(it) }
            }
            leave { LeaveChatAction(this@DiscussionDetailsScreen).onActionConfirmed(it) }
        }
    }

    /**
     * Called by the tab FAB when page 1 (bots) is showing: it enables bots on the view model, then
     * pushes ZaldeToScreen on the root router.
     */
    internal fun openBotSelection() {
        viewModel.enableBots()
        rootRouter.pushController(ZaldeToScreen(chatId))
    }

    /**
     * Called by the tab FAB when page 0 (members) is showing.
     */
    internal fun openInvite() {
        navigate(viewModel.inviteDestination())
    }

    /**
     * A MultiAction is handled child by child, in order and recursively. Action types not
     * listed here do nothing.
     */
    public override fun handleAction(action: UiAction) {
        // An IntentAction is skipped when no activity is attached, and an EmptyAction pops this
        // screen from its router.
        when (action) {
            is MultiAction -> for (child in action.actions) {
                handleAction(child)
            }
            is ViewAction -> action.perform(view)
            is IntentAction -> activity?.startActivity(action.intent)
            is EmptyAction -> router.popController(this)
            is SnackbarAction -> action.show(view)
        }
    }
}
