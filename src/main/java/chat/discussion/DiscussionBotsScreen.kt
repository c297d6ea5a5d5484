/*
 * Shows a discussion's bots as a list, with the list, loading view and empty view each shown for
 * one value of the members repository's load state. The chat id and scope UUID are stored in the
 * screen's bundle so the screen can be rebuilt from it, and together they resolve the view model
 * through chatScope. Tapping a bot opens it on the root router by its user key. The item's second
 * callback opens a bottom sheet that offers disabling the bot, but only after the view model
 * confirms members can be removed.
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
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import app.listcontroller.DecoratedItem
import app.parcel.UserKeyParcel
import bindings.showWhen
import chat.BindingIds
import chat.Drawables
import chat.LayoutIds
import chat.TabIds
import chat.chatScope
import com.belbero.chat.item.BotItem
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.launch
import theme.Dimens
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import ui.list.ListState
import ui.view.resolveColor
import java.util.UUID

internal class DiscussionBotsScreen(
    chatId: Long,
    scopeUuid: String,
) : BindableScreen(
    bundleOf("chat_id" to chatId, "scope_uuid" to scopeUuid),
) {
    /**
     * Reads the same keys the primary constructor writes; a missing chat id comes back as 0 from
     * Bundle.getLong.
     */
    constructor(bundle: Bundle) : this(
        chatId = bundle.getLong("chat_id"),
        // A missing scope gets a fresh one
        scopeUuid = bundle.getString("scope_uuid") ?: UUID.randomUUID().toString(),
    )

    /**
     * Resolved from the chat id and scope UUID, the same pair the members screen passes to
     * chatScope.
     */
    private val viewModel: DiscussionDetailsViewModel by chatScope(chatId, scopeUuid)

    override fun createBinding(): ScreenBinding {
        return bindLayout(LayoutIds.listScreen) {
            bind<RecyclerView>(BindingIds.list) {
                view.apply {
                    val linearLayoutManager = LinearLayoutManager(context)
                    // With no item animator, list updates are applied without change animations.
                    itemAnimator = null
                    layoutManager = linearLayoutManager
                    addItemDecoration(ListItemDecoration(context, resolveColor(Dimens.dividerColor, context)))

                    val adapter = FastAdapter<DecoratedItem<*>>()

                    // The repository gets both the RecyclerView and the adapter before the adapter
                    // is set on the view.
                    viewModel.membersRepository.attach(view, adapter)

                    // The first lambda handles a plain click on a bot; the trailing lambda is the
                    // second callback that opens the actions sheet.
                    adapter.addEventHook(
                        BotItem.createBinder({ item ->
                            navigate(UserKeyParcel(item.bot.id), rootRouter)
                        }) { item ->
                            showBotActions(this@bindLayout.context, item.bot.id)
                        },
                    )

                    setAdapter(adapter)

                    // Since the load state holds one value at a time, exactly one of the list,
                    // loading and empty views matches it.
                    showWhen(viewModel.membersRepository.loadState) {
                        it == ListState.LIST
                    }
                }
            }

            bind<View>(BindingIds.loading) {
                showWhen(viewModel.membersRepository.loadState) {
                    it == ListState.LOADING
                }
            }

            bindSuspending<EmptyView>(BindingIds.empty) {
                showWhen(viewModel.membersRepository.loadState) {
                    it == ListState.EMPTY
                }
                view.apply {
                    setDescriptionRes(TabIds.botsEmpty)
                }
            }
        }
    }

    /**
     * Runs in a coroutine on immediateScope so the permission check can finish before any sheet is
     * built; if it fails, nothing is shown.
     */
    private fun showBotActions(
        context: Context,
        botId: Long,
    ) = immediateScope.launch {
        if (viewModel
                .canRemoveMembers()
        ) {
            BottomSheetActions(
                context,
                {},
                SheetSection.ACTIONS,
                false,
            ).apply {
                title(TabIds.botActionsTitle)
                addSimpleAction(Drawables.actionIcon, TabIds.botAction) {
                    viewModel.disableBot(botId)
                }

                // The sheet appears only when it holds at least one action.
                if (!hasNoActions()) {
                    show()
                }
            }
        }
    }
}
