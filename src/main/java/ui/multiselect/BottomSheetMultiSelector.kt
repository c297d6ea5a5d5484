/*
 * Shows a Compose selector inside a bottom-sheet dialog and keeps the item list, the selected set
 * and the title in Compose state. Callers fill it through the public methods. Taps in the
 * composable go through wrapping callbacks that first notify the caller and then update the
 * selection. All the state is declared before the init block, so it exists when the content lambda
 * first reads it.
 */
package ui.multiselect

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentSet
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentSetOf
import selector.composables.SelectorContent
import ui.bottomsheet.R
import ui.bottomsheet.actions.setupBottomSheetWindow
import ui.bottomsheet.actions.setupComposeView

/**
 * A [BottomSheetDialog] for displaying and selecting multiple [items].
 */
class BottomSheetMultiSelector<T : Any>(
    context: Context,
    onItemDeselect: (item: T) -> Unit,
    onItemSelect: (item: T) -> Unit,
    private val titleResId: (T) -> Int
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {

    /**
     * Each change builds a new persistent list, and assigning a structurally different value to
     * the state is what triggers recomposition.
     */
    private val items: MutableState<PersistentList<T>> = mutableStateOf(persistentListOf())

    /**
     * Because this is a set, selecting an item that is already selected gives an equal set, so
     * nothing recomposes.
     */
    private val selection: MutableState<PersistentSet<T>> = mutableStateOf(persistentSetOf())

    // OnSelect just ensures that items are added to the selection.
    private val onSelect: (item: T) -> Unit = {
        onItemSelect(it)
        updateSelection(selection = getSelection().add(it))
    }

    // OnDeselect just ensures that items are removed from the selection.
    private val onDeselect: (item: T) -> Unit = {
        onItemDeselect(it)
        updateSelection(selection = getSelection().remove(it))
    }

    /**
     * Stays the default string until setTitle replaces it.
     */
    private val title = mutableStateOf(value = context.getString(R.string.multi_selector_default_title))

    init {
        dismissWithAnimation = true
        setupBottomSheetWindow()

        val composeView = ComposeView(context)
        composeView.setupComposeView(lifecycle)

        // The getters are read inside composition, so any later update to items, selection or
        // title redraws the content.
        composeView.setContent {
            SelectorContent(
                selectorTitle = getTitle(),
                items = getItems(),
                selectedItems = getSelection(),
                titleResId = titleResId,
                onItemSelect = onSelect,
                onItemDeselect = onDeselect
            )
        }

        this.setContentView(composeView)
    }

    private fun getItems(): PersistentList<T> = items.value
    private fun getSelection(): PersistentSet<T> = selection.value
    private fun getTitle(): String = title.value

    private fun updateItems(items: PersistentList<T>) { this.items.value = items }
    private fun updateSelection(selection: PersistentSet<T>) { this.selection.value = selection }
    private fun updateTitle(title: String) { this.title.value = title }

    /** Adds items from the [items] to the view. */
    fun addItems(items: List<T>) {
        // Appends to the current list and keeps duplicates. Adding [a] twice gives [a, a].
        updateItems(getItems().addAll(items))
    }

    /** Returns whether there are no [items]. */
    val isEmpty: Boolean get() = getItems().isEmpty()

    /** Selects items specified in the [items]. */
    fun selectItems(items: Collection<T>) {
        // Takes the union with the current selection, so earlier selections are never cleared. It
        // does not call onItemSelect.
        updateSelection(selection = getSelection().addAll(items.toSet()))
    }

    /** Sets the title to be a raw string. */
    fun setTitle(title: String) {
        updateTitle(title)
    }
}
