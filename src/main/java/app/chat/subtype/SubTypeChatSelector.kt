/*
 * A chat-picking screen whose title, hint and subtitle depend on an optional chat subtype. The
 * subtype is stored in the screen's bundle by enum name so the bundle constructor can rebuild it,
 * and confirmed picks become chat values passed to ScreenResults.
 */
package app.chat.subtype

import android.os.Bundle
import app.chat.model.SelectableChat
import androidx.core.os.bundleOf
import app.results.ScreenResults
import app.results.chat.deliver
import com.belbero.model.chat.SubTypeChat
import com.belbero.select.SelectItemsScreen

class SubTypeChatSelector(
    private val subtype: SubTypeChat?
) : SelectItemsScreen<SelectableChat>(bundleOf(
    ARG_SUBTYPE to subtype?.name
)) {

    /**
     * A missing entry gives a null subtype, while a name matching no SubTypeChat constant makes
     * valueOf throw.
     */
    constructor(bundle: Bundle) : this(bundle.getString(ARG_SUBTYPE)?.let(SubTypeChat::valueOf))

    /**
     * A dialog counts only if its chatTasks result has already completed, so unfinished ones are
     * dropped rather than awaited; null values of either kind are filtered out by mapNotNull.
     */
    override fun onSelectionConfirmed(list: List<SelectableChat>): Boolean =
        ScreenResults.deliver(
            list.mapNotNull { item ->
                when (item) {
                    is SelectableChat.Dialog -> item.chatTasks.takeIf { it.isCompleted }?.getCompleted()?.value
                    is SelectableChat.Discussion -> item.chatTask.value
                }
            }
        )

    override val viewModel: SelectChatsDataSource
        get() = adapter

    override val titleResId: Int
        get() = when (subtype) {
            SubTypeChat.DISCUSSION -> ChatSelectorResources.discussionTitle
            else -> ChatSelectorResources.defaultTitle
        }

    override val hintResId: Int
        get() = when (subtype) {
            SubTypeChat.DISCUSSION -> ChatSelectorResources.discussionHint
            else -> ChatSelectorResources.defaultHint
        }

    override val isMultiSelect: Boolean
        get() = isSubtypeLoaded

    override val isToolbarHidden: Boolean
        get() = noSubtype

    override val subtitleResId: Int
        get() = primaryIconRes

    private var isSubtypeLoaded = false
    private val adapter = SelectChatsDataSource(mainJob)
    private val noSubtype = subtype == null
    /**
     * A null or non-DISCUSSION subtype gives 0, meaning no subtitle resource.
     */
    private val primaryIconRes = when (subtype) {
        SubTypeChat.DISCUSSION -> ChatSelectorResources.discussionSubtitle
        else -> 0
    }

    companion object {
        private const val ARG_SUBTYPE = "ARG_SUBTYPE"
    }
}
