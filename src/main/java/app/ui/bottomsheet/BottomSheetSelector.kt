/*
 * Shows a Material bottom-sheet dialog whose selectable list is drawn by the Compose
 * SelectorContent. The items, the selected item and the title live in Compose mutable state. As a
 * result, addItems, selectItem and setSelectorTitle each cause the content to recompose. Tapping
 * an item records it as selected, calls the caller's onItemSelect and then dismisses the dialog.
 */
package app.ui.bottomsheet

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import app.selector.SelectorContent
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import ui.bottomsheet.R
import ui.bottomsheet.actions.setupBottomSheetWindow
import ui.bottomsheet.actions.setupComposeView

class BottomSheetSelector<T>(
    context: Context,
    onItemSelect: (T) -> Unit,
    private val titleResId: (T) -> Int
) : BottomSheetDialog(context, R.style.BottomSheetDialogTheme) {

    private val items = mutableStateOf<PersistentList<T>>(persistentListOf())

    private val selectedItem = mutableStateOf<T?>(null)

    /**
     * Captures the constructor's onItemSelect once, so SelectorContent receives a single stable
     * lambda that routes through selectAndDismiss.
     */
    private val onItemSelectCallback: (T) -> Unit = {
        selectAndDismiss(it, onItemSelect)
    }

    /**
     * The title comes from the selector_title string resource until setSelectorTitle replaces it.
     */
    private val selectorTitle = mutableStateOf(context.getString(R.string.selector_title))

    init {
        setupBottomSheetWindow()
        dismissWithAnimation = true
        val composeView = ComposeView(context)
        composeView.setupComposeView(lifecycle)
        composeView.setContent {
            SelectorContent(
                selectorTitle = getSelectorTitle(),
                items = getItems(),
                selected = getSelectedItem(),
                titleResId = titleResId,
                onItemSelect = onItemSelectCallback
            )
        }
        setContentView(composeView)
    }

    fun addItems(items: List<T>) {
        // addAll returns a new PersistentList, and assigning it to the state is what triggers
        // recomposition. For example, [a, b] plus [b, c] gives [a, b, b, c], since duplicates are
        // kept.
        setItemsState(getItems().addAll(items))
    }

    fun isItemsEmpty(): Boolean = getItems().isEmpty()

    fun selectItem(item: T) {
        setSelectedItemState(item)
    }

    fun setSelectorTitle(selectorTitle: String) {
        setSelectorTitleState(selectorTitle)
    }

    private fun getItems() = items.value

    private fun getSelectorTitle() = selectorTitle.value

    private fun getSelectedItem() = selectedItem.value

    private fun setItemsState(value: PersistentList<T>) {
        items.value = value
    }

    private fun setSelectorTitleState(value: String) {
        selectorTitle.value = value
    }

    private fun setSelectedItemState(value: T) {
        selectedItem.value = value
    }

    private fun selectAndDismiss(item: T, onItemSelect: (T) -> Unit) {
        setSelectedItemState(item)
        onItemSelect(item)
        // Dismissal comes last, so the callback runs while the dialog is still showing and after
        // the selection state is already set.
        dismiss()
    }
}
