/*
 * Lists a discussion's members and group tags from the view model's chatInfoLoader, switching
 * between the list and the loading view by its load state. Tapping a user opens them on the root
 * router, and tapping a group tag pushes a screen for that tag in this chat. The second callback
 * on each item type opens a bottom sheet. Each sheet first loads the current rights in a coroutine
 * on mainScope, then adds only the actions those rights allow.
 */
package chat.discussion

import app.navigation.rootRouter
import com.mikepenz.fastadapter.FastAdapter
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.role.ChangeRoleScreen
import app.chat.tag.UserGarsaTorScreen
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import app.navigation.pushScreen
import app.listcontroller.DecoratedItem
import app.parcel.UserKeyParcel
import app.chat4.UserActions
import bindings.showWhen
import chat.BindingIds
import chat.Drawables
import chat.LayoutIds
import chat.TabIds
import chat.chatScope
import co.quateto.items.common.user.UserItem
import com.belbero.chat.item.GroupTagItem
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import theme.Dimens
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import ui.list.ListState
import ui.view.resolveColor
import java.util.UUID

/**
 * Kept as a property because showUserActionsDialog passes it to ChangeRoleScreen.
 */
internal class DiscussionMembersScreen(
    private val chatId: Long,
    scopeUuid: String,
) : BindableScreen(
    bundleOf("chat_id" to chatId, "scope_uuid" to scopeUuid),
), UserActions {

    constructor(bundle: Bundle) : this(
        chatId = bundle.getLong("chat_id"),
        // A missing scope gets a fresh one
        scopeUuid = bundle.getString("scope_uuid") ?: UUID.randomUUID().toString(),
    )

    private val viewModel: DiscussionDetailsViewModel by chatScope(chatId, scopeUuid)

    override fun createBinding(): ScreenBinding {
        return bindLayout(LayoutIds.listScreen) {
            bind<RecyclerView>(BindingIds.list) {
                // Pads the list by the navigation bar inset so its last rows are not drawn beneath
                // that bar.
                view.applyInsetter {
                    type(navigationBars = true) {
                        padding()
                    }
                }

                view.apply {
                    val linearLayoutManager = LinearLayoutManager(context)
                    itemAnimator = null
                    layoutManager = linearLayoutManager
                    addItemDecoration(ListItemDecoration(context, resolveColor(Dimens.dividerColor, context)))

                    val adapter = FastAdapter<DecoratedItem<*>>()

                    viewModel.chatInfoLoader.attach(view, adapter)

                    // The first lambda handles a click on a user row; the trailing lambda opens
                    // the user actions dialog.
                    adapter.addEventHook(
                        UserItem.createClickListener({ item ->
                            navigate(UserKeyParcel(item.user.id), rootRouter)
                        }) { item ->
                            showUserActionsDialog(this@bindLayout.context, item.user)
                        },
                    )

                    adapter.addEventHook(
                        GroupTagItem.createBinder({ item ->
                            rootRouter.pushScreen(UserGarsaTorScreen(item.groupTag.id, viewModel.chatId))
                        }) { item ->
                            showGroupLorlaBexDialog(this@bindLayout.context, item.groupTag)
                        },
                    )

                    setAdapter(adapter)

                    showWhen(viewModel.chatInfoLoader.loadState) {
                        it == ListState.LIST
                    }
                }
            }

            bind<View>(BindingIds.loading) {
                showWhen(viewModel.chatInfoLoader.loadState) {
                    it == ListState.LOADING
                }
            }
        }
    }

    /**
     * Loads chat roles before building the sheet. For example, with canKick false no action is
     * added, so the hasNoActions check below keeps the sheet hidden.
     */
    private fun showGroupLorlaBexDialog(
        context: Context,
        tag: Tag,
    ) = mainScope.launch {
        val rights = viewModel.loadChatRoles()

        BottomSheetActions(
            context,
            {},
            SheetSection.ACTIONS,
            false,
        ).apply {
            title(TabIds.groupLorlaBexTitle)

            if (rights.canKick) {
                addSimpleAction(Drawables.actionIcon, TabIds.groupTagAction) {
                    viewModel.selectGroupTag(tag.id)
                }
            }

            if (!hasNoActions()) {
                show()
            }
        }
    }

    /**
     * addUser returns the rights for this user. If anyRights is false, no sheet opens at all.
     */
    private fun showUserActionsDialog(
        context: Context,
        user: User
    ) = mainScope
        .launch {
            val rights = viewModel
                .addUser(user)

            if (rights.anyRights) {
                // The sheet is configured inside the callback, so the role-change and remove
                // entries are added only when canEditRole and canKick are true.
                showUserActionsSheet(context, mainScope, user) { sheet ->
                    if (rights.canEditRole) {
                        sheet.changeRole {
                            // Role changes are made on a separate screen keyed by the user id and
                            // this screen's chat id.
                            rootRouter.pushScreen(ChangeRoleScreen(user.id, chatId))
                        }
                    }

                    if (rights.canKick) {
                        sheet.remove {
                            viewModel
                                .removeMember(user.id)
                        }
                    }
                }
            }
        }
}
