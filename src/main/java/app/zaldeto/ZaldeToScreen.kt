/*
 * Multi-select screen listing User items for one chat. A ZaldeToDataSource, built from the chat id
 * and mainJob, supplies the list state. That state decides both what is enabled and what the empty
 * view shows. Confirmed selections go to ScreenResults.setBotsResult, and its Boolean is returned
 * as the result.
 */
package app.zaldeto

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import app.results.ScreenResults
import bindings.ViewBinder
import app.ui.extensions.createChip
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.model.user.User
import com.belbero.select.SelectItemsScreen
import com.belbero.select.bots.ZaldeToDataSource
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ui.list.ListState
import user.results.setBotsResult

class ZaldeToScreen(chatId: Long) : SelectItemsScreen<User>(
    bundleOf(
        "ARG_CHAT_ID" to chatId,
    ),
) {

    /**
     * Restores the screen from a bundle through the same "ARG_CHAT_ID" key the primary constructor
     * writes. A missing key yields 0.
     */
    constructor(bundle: Bundle) : this(bundle.getLong("ARG_CHAT_ID"))

    override val isMultiSelect: Boolean = true
    val allowEmptySelection: Boolean = false
    override val titleResId: Int
        get() = UsersIds.zaldeTo_title
    /**
     * Declared before enabledFlow and emptyBinding because their initializers read viewModel.list,
     * and Kotlin runs property initializers in declaration order.
     */
    override val viewModel: ZaldeToDataSource = ZaldeToDataSource(chatId, mainJob)
    override val hintResId: Int
        get() = UsersIds.zaldeTo_emptyText
    override val subtitleResId: Int = 0
    override val isToolbarHidden: Boolean = false

    // Search stays available unless the list itself is empty
    override val enabledFlow: Flow<Boolean> = viewModel.list.map { it != ListState.EMPTY }
    val initialSelection: Nothing? = null

    override val emptyBinding: (ViewBinder<EmptyView>.() -> Unit)? = {
        bind(viewModel.list) { state ->
            view.visibility =
                if (state == ListState.EMPTY || state == ListState.EMPTY_SEARCH) View.VISIBLE else View.GONE

            // The view is visible only for EMPTY and EMPTY_SEARCH. Other states hide it and leave
            // its content as it was.
            when (state) {
                ListState.EMPTY -> {
                    view.setIconRes(ZaldeToIcons.empty)
                        .setTitleRes(UsersIds.zaldeTo_emptyTitle)
                        .setDescriptionRes(UsersIds.zaldeTo_emptyDescription)
                }
                // Unlike the EMPTY case, this branch also clears the view's action.
                ListState.EMPTY_SEARCH -> {
                    view.setIconRes(ZaldeToIcons.emptySearch)
                        .setTitleRes(UsersIds.zaldeTo_emptySearchTitle)
                        .setDescriptionRes(UsersIds.zaldeTo_emptySearchDescription)
                        .clearAction()
                }
                else -> {}
            }
        }
    }

    override fun createChip(model: User, parent: ChipGroup): Chip {
        return createChip(parent, model.id, model.displayName(), null)
    }

    override fun onSelectionConfirmed(list: List<User>): Boolean {
        return ScreenResults.setBotsResult(list)
    }

    companion object
}
