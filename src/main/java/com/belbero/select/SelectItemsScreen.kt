/*
 * Builds an abstract picker screen that shows models from a PagingDataSource in a RecyclerView and
 * lets the user pick one or many of them. Taps go through a FastAdapter SelectExtension whose
 * SelectionListener calls viewModel.select or deselect. The viewModel's selectedItems state then
 * drives the chip row and whether the confirm button can dismiss. Text typed in the search field
 * goes into searchQuery, which onContextAvailable filters and debounces before passing it to
 * viewModel.setQuery. viewModel.list state decides which of the list, progress, chips and subtitle
 * are visible.
 */
package com.belbero.select

import com.mikepenz.fastadapter.select.SelectExtension
import com.mikepenz.fastadapter.IAdapter
import com.mikepenz.fastadapter.ISelectionListener
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import binding.bindListControllerSearchField
import binding.dismissBySelection
import binding.enableBy
import binding.visibleBy
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.belbero.ui.views.EmptyView
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import dev.chrisbanes.insetter.applyInsetter
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import ui.list.ListState
import app.navigation.BindableScreen
import androidx.recyclerview.widget.LinearSmoothScroller
import app.chat.model.PagingDataSource
import ui.view.hideKeyboard
import ui.view.resolveColor

abstract class SelectItemsScreen<Model : Any>(bundle: Bundle) : BindableScreen(bundle) {
    private var emptyViewBinder: (ViewBinder<EmptyView>.() -> Unit)? = null

    /**
     * The subtitle shows only while the list state is EMPTY or EMPTY_SEARCH, so it replaces the
     * list when there is nothing to pick.
     */
    private val subtitleBinder: ViewBinder<TextView>.() -> Unit = {
        // 0 means no subtitle text (the share screen's picker has none).
        if (subtitleResId != 0) view.setText(subtitleResId)
        visibleBy(viewModel.list) { state ->
            state == ListState.EMPTY || state == ListState.EMPTY_SEARCH
        }
    }

    /**
     * Emits true once, so the search layout stays enabled unless a subclass overrides enabledFlow.
     */
    private val visibilityFlow: Flow<Boolean> = flowOf(true)

    /**
     * Holds the raw search text; onContextAvailable filters and debounces it before it reaches the
     * viewModel.
     */
    private val searchQuery = MutableStateFlow("")

    /**
     * Exposes the viewModel's own state flow, so writing to it changes the chips and the confirm
     * button just as a tap would.
     */
    val selectedItems: MutableStateFlow<Set<Model>>
        get() = viewModel.selectedItems

    protected abstract val viewModel: PagingDataSource<Model>
    protected abstract val subtitleResId: Int
    protected abstract val hintResId: Int
    protected abstract val isMultiSelect: Boolean
    protected abstract val isToolbarHidden: Boolean
    protected abstract val titleResId: Int

    /**
     * Binds every view of the selectItems layout; createBinding calls it once per layout binding.
     */
    private fun bindLayoutViews(layout: BindableScreen.ControllerBinder) {
        layout.bind<MaterialToolbar>(ViewIds.toolbar) {
            view.applyInsetter {
                type(false, false, true, false, false, true, false, false) {
                    padding()
                }
            }

            // With the toolbar hidden, no title or back navigation is set and the toolbar is GONE.
            if (!isToolbarHidden) {
                view.setTitle(titleResId)
                view.setNavigationOnClickListener {
                    router.popCurrentController()
                }
            }
            view.visibility = if (!isToolbarHidden) View.VISIBLE else View.GONE
        }
        layout.bind<EditText>(ViewIds.searchField) {
            view.setHint(hintResId)
            bindListControllerSearchField(searchQuery, true)
        }
        layout.bind<RecyclerView>(ViewIds.list) {
            view.applyInsetter {
                type(true, true, false, false, false, false, false, false) {
                    padding()
                }
            }

            val recyclerView = view

            val context = recyclerView.context
            val layoutManager = LinearLayoutManager(context)
            // Removing the animator makes selection changes redraw rows immediately, without
            // change animations.
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager

            val dividerColor = ResourceIds.listDivider.resolveColor(recyclerView.context)
            recyclerView.addItemDecoration(
                ListItemDecoration(
                    context = recyclerView.context,
                    dividerColor = dividerColor,
                )
            )

            val adapter = FastAdapter<DecoratedItem<*>>().apply {
                val selectionDelegate = SelectExtension(this).apply {
                    isSelectable = true
                    multiSelect = isMultiSelect
                    selectionListener = SelectionListener()
                }
                addExtension(selectionDelegate)

                // Clicks are consumed so that only the selection extension reacts to them
                onPreClickListener = { _, _, _, _ ->
                    true
                }

                // Checkbox hooks are used for multi-select and radio hooks for single-select,
                // matching how the extension treats selection.
                if (isMultiSelect) {
                    addEventHooks(SelectableItem.checkBoxSpecs)
                } else {
                    addEventHooks(SelectableItem.radioSpecs)
                }

                // Subclass adapters from getExtraItems are added before viewModel.bindRecyclerView
                // runs on this adapter.
                addAdapters(getExtraItems(layout.context))
            }

            viewModel.bindRecyclerView(view, adapter)

            recyclerView.adapter = adapter

            visibleBy(viewModel.list) { state -> state == ListState.LIST }
        }
        layout.bind<View>(ViewIds.progress) {
            visibleBy(viewModel.list) { state -> state == ListState.LOADING }
        }
        layout.bind<ChipGroup>(ViewIds.chipGroup) {
            // Chips are only used in multi-select mode; in single mode the group gets no chip
            // binding.
            if (!isMultiSelect) {
                return@bind
            }

            val smoothScroller = LinearSmoothScroller(layout.context)

            // Reconciles the chips with the selected set. Each chip's tag must hold its model. An
            // untagged chip is neither removed nor recognized, so it would be added again on the
            // next emission.
            bind(viewModel.selectedItems) { models ->
                @Suppress("UNCHECKED_CAST")
                val currentModels = view.children.mapNotNull {
                    // Children with no tag map to null and are dropped, so the trailing non-chip
                    // child is never removed.
                    it.tag as Model?
                }.toList()

                currentModels.subtract(models).forEach { model ->
                    val index = view.children.indexOfFirst {
                        it.tag == model
                    }
                    view.removeViewAt(index)
                }

                models.subtract(currentModels).forEach { model ->
                    val chip = createChip(model, view) ?: return@forEach

                    // Tapping a chip scrolls the list to the matching item
                    chip.setOnDebouncedClickListener {
                        // -1 means the model is not in the loaded list, and then no scroll
                        // happens.
                        val position = viewModel.getPositionOf(model)
                        if (position != -1) {
                            smoothScroller.targetPosition = position

                            // The RecyclerView is looked up at click time through the screen's
                            // current view, so a destroyed view just skips the scroll.
                            this@SelectItemsScreen.view
                                ?.findViewById<RecyclerView>(ViewIds.list)
                                ?.layoutManager
                                ?.startSmoothScroll(smoothScroller)
                        }
                    }
                    // Inserting at childCount - 1 keeps the last child at the end. With two chips
                    // and one trailing view, the new chip goes to index 2.
                    view.addView(chip, view.childCount - 1)
                }
            }

            // Chips show whenever the list is not loading, including empty states.
            visibleBy(viewModel.list) { state -> state != ListState.LOADING }
        }
        layout.bind<View>(ViewIds.searchLayout) {
            enableBy(enabledFlow)
        }
        // A null binding leaves that view unbound.
        subtitleBinding?.let {
            layout.bind(ViewIds.subtitle, it)
        }
        emptyBinding?.let {
            layout.bind(ViewIds.emptyView, it)
        }
        if (!isToolbarHidden) {
            layout.bind<View>(ViewIds.confirmButton) {
                view.applyInsetter {
                    type(false, true, false, false, false, false, false, false) {
                        padding()
                    }
                }

                // Multi-select needs at least one item and single-select exactly one. For example,
                // single mode with two selected items yields false.
                dismissBySelection(
                    viewModel.selectedItems.map { items ->
                        isMultiSelect && items.isNotEmpty() || !isMultiSelect && items.size == 1
                    }
                )
                // Hides the keyboard, passes the selection to the subclass, then leaves the
                // screen. The pop happens even when the selection was empty and nothing was
                // confirmed.
                view.setOnDebouncedClickListener {
                    it.hideKeyboard()
                    confirmSelection()
                    router.popCurrentController()
                }
            }
        }
    }

    /**
     * create chip from model entity
     */
    protected open fun createChip(model: Model, parent: ChipGroup): Chip? = null

    protected open val subtitleBinding: (ViewBinder<TextView>.() -> Unit)?
        get() = subtitleBinder

    protected open val emptyBinding: (ViewBinder<EmptyView>.() -> Unit)?
        get() = emptyViewBinder

    protected open val enabledFlow: Flow<Boolean>
        get() = visibilityFlow

    protected open fun getExtraItems(context: Context): List<IAdapter<DecoratedItem<*>>> {
        return emptyList()
    }

    override fun onContextAvailable(context: Context) {
        // Queries of two characters or fewer become empty. "ab" sends "" and "abc" sends "abc".
        // Typing "a" then "ab" sends "" only once because of distinctUntilChanged, and only after
        // 800 ms without changes.
        searchQuery
            .map { query -> query.takeIf { it.length > 2 }.orEmpty() }
            .debounce(800L)
            .distinctUntilChanged()
            .onEach { query ->
                viewModel.setQuery(query)
            }
            .launchIn(mainScope)
    }

    /**
     * Receives a list copied from the selected set; the returned Boolean is not used by
     * confirmSelection.
     */
    protected abstract fun onSelectionConfirmed(items: List<Model>): Boolean

    /**
     * Does nothing when no item is selected, so subclasses never receive an empty list.
     */
    private fun confirmSelection() {
        val data = viewModel.selectedItems.value
        if (data.isEmpty()) {
            return
        }
        onSelectionConfirmed(data.toList())
    }

    override fun createBinding() = bindLayout(LayoutIds.selectItems) {
        bindLayoutViews(this)
    }

    /**
     * Bridges adapter selection to the viewModel. Items that are not SelectableItem, or are marked
     * not selectable, are ignored.
     */
    private inner class SelectionListener : ISelectionListener<DecoratedItem<*>> {
        override fun onSelectionChanged(item: DecoratedItem<*>, selected: Boolean) {
            if (item !is SelectableItem<*>) {
                return
            }

            if (item.isSelectable) {
                @Suppress("UNCHECKED_CAST")
                val model = item.model as Model
                if (selected) {
                    viewModel.select(model)
                    return
                }
                viewModel.deselect(model)
            }
        }
    }
}

/**
 * Runs [action] on click, ignoring clicks that follow the last accepted one within [intervalMillis].
 */
private inline fun View.setOnDebouncedClickListener(
    intervalMillis: Long = 300L,
    alwaysUpdateClickTime: Boolean = false,
    crossinline action: (View) -> Unit,
) {
    // Starts at zero, so the first click after boot-time elapsedRealtime exceeds the interval is
    // always accepted; each listener keeps its own time.
    var lastClickTime = 0L
    setOnClickListener { clickedView ->
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // With the default interval, a click accepted at 1000 ms blocks one at 1250 ms, and the
        // next is accepted at 1301 ms.
        if (lastClickTime + intervalMillis < elapsedRealtime) {
            lastClickTime = elapsedRealtime
            action(clickedView)
        }
        // When set, ignored clicks also restart the window, so steady rapid tapping stays ignored
        // until a pause of intervalMillis.
        if (alwaysUpdateClickTime) {
            lastClickTime = elapsedRealtime
        }
    }
}
