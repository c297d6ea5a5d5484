package app.tags.attached

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coroutines.launchIn
import app.listcontroller.DecoratedItem
import app.navigation.BindableScreen
import app.navigation.pushScreen
import app.navigation.viewModel
import app.navigation.rootRouter
import app.tags.R
import app.tags.available.AvailableTagsScreen
import app.theme.R as ThemeR
import ui.bottomsheet.BottomSheetActions
import ui.bottomsheet.actions.SheetSection
import bindings.ViewBinder
import binding.bindTitle
import bindings.bindVisibility
import bindings.visibleWhen
import co.quateto.tags.item.TagItem
import com.google.android.material.appbar.MaterialToolbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import org.koin.core.parameter.parametersOf
import tag.screen.TagScreen

class AttachedTagsScreen(
    private val propertyId: TagPropertyId,
    private val entityId: Long,

    private val selectedIds: List<Long>,
) : BindableScreen(
    bundleOf(
        "ARG_PROPERTY_ID" to propertyId.toString(),
        "ARG_ENTITY_ID" to entityId,
        "ARG_SELECTED_IDS" to selectedIds.toLongArray(),
    )
) {
    companion object {}

    /**
     * Restores the screen from the bundle built by the primary constructor, so the keys must
     * match. A missing entity id reads as 0, and a missing id array gives an empty list.
     */
    @Suppress("unused")
    constructor(bundle: Bundle) : this(
        TagPropertyId.fromString(bundle.getString("ARG_PROPERTY_ID")),
        bundle.getLong("ARG_ENTITY_ID"),
        bundle.getLongArray("ARG_SELECTED_IDS")?.toList().orEmpty(),
    )

    /**
     * The parameters come from the constructor arguments, so a screen restored from its bundle
     * gets the same view model inputs.
     */
    private val viewModel: AttachedTagsViewModel by viewModel { createViewModelParams() }
    private val adapter = ItemAdapter<DecoratedItem<*>>()

    /**
     * Binds view outlets, handlers and flows.
     */
    override fun createBinding() = bindLayout(R.layout.screen_attached_tags) {
        bind<MaterialToolbar>(R.id.toolbar, ::bindToolbar)
        bind<RecyclerView>(R.id.recycler_view) { bindRecyclerView(this, this@bindLayout) }
        bind<View>(R.id.state_view, ::bindEmptyState)
        bind<View>(R.id.empty_view, ::bindEmptyStateFlow)
        bind<View>(R.id.add_button, ::bindAddButton)

        // Each emission replaces the adapter contents entirely, and collection stops with
        // viewScope.
        viewModel.tagItems.launchIn(viewScope) { adapter.set(it) }
    }

    /**
     * Handles RecyclerView: layout, adapter, and click hooks.
     */
    private fun bindRecyclerView(binder: ViewBinder<RecyclerView>, controller: BindableScreen.ControllerBinder) {
        val view = binder.view
        val manager = LinearLayoutManager(view.context)
        // With no item animator, replacing the whole list through adapter.set plays no change
        // animations.
        view.itemAnimator = null
        view.layoutManager = manager

        view.addItemDecoration(DecoratedItem.createItemDecoration())
        DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, ThemeR.color.divider))

        val fastAdapter = FastAdapter<DecoratedItem<*>>()
        fastAdapter.addAdapter(0, adapter)
        fastAdapter.addEventHook(
            TagItem.createClickHook(::onTagClick, { item -> onTagLongClick(item, controller) })
        )
        view.adapter = fastAdapter

        // The list is only shown while there are tag items.
        binder.visibleWhen(viewModel.tagItems) { it.isNotEmpty() }
    }

    /**
     * Handles tag click action.
     *
     * @param item the clicked tag item.
     */
    private fun onTagClick(item: TagItem) {
        rootRouter.pushScreen(TagScreen(propertyId, item.itemTag.id))
    }

    /**
     * Handles long tag click action.
     *
     * @param item the clicked tag item.
     */
    private fun onTagLongClick(item: TagItem, controller: BindableScreen.ControllerBinder) {
        showTagMenu(item.itemTag, controller.context)
    }

    /**
     * Binds the visibility of the state view to [AttachedTagsViewModel.loading].
     */
    private fun bindEmptyState(binder: ViewBinder<View>) {
        binder.bindVisibility(viewModel.loading)
    }

    /**
     * Binds the visibility of the empty-state label.
     * Shows when:
     * - No tag items are available AND
     * - The flag is not set.
     */
    private fun bindEmptyStateFlow(binder: ViewBinder<View>) {
        // Shown only when the list is empty and loading is false. While the flag is set, the
        // state view shows instead, so the two never appear together.
        binder.bindVisibility(
            combine(
                viewModel.tagItems,
                viewModel.loading,
            ) { tags, flag -> !flag && tags.isEmpty() }
        )
    }

    /**
     * Handles the "add" button:
     * applies inset handling, visibility, and click navigation.
     */
    private fun bindAddButton(binder: ViewBinder<View>) {
        binder.view.applyInsetter {
            type(navigationBars = true) { margin() }
        }

        // The add button is hidden whenever the state view is shown.
        binder.bindVisibility(viewModel.loading.map { !it })

        // The 300 ms debounce stops a double tap from pushing two AvailableTagsScreen instances.
        binder.view.setOnClickListener(DebouncedClickListener(300) {
            rootRouter.pushScreen(
                AvailableTagsScreen(
                    propertyId,
                    entityId,
                    viewModel.attachedTags.value.map { it.id },
                )
            )
        })
    }

    /**
     * Binds toolbar:
     * navigation, title, and inset handling.
     */
    private fun bindToolbar(binder: ViewBinder<MaterialToolbar>) {
        binder.view.applyInsetter {
            type(statusBars = true, displayCutout = true) { padding() }
        }

        binder.view.setNavigationOnClickListener(::onNavigationClick)

        // mapNotNull skips emissions with no property or no name, so the title keeps its last
        // value instead of being cleared.
        binder.bindTitle(
            viewModel.property.mapNotNull { it?.name }
        )
    }

    /**
     * Handles the navigation icon click.
     */
    private fun onNavigationClick(view: View) {
        router.popCurrentController()
    }

    /**
     * Shows the tag's context menu.
     */
    private fun showTagMenu(tag: Tag, context: Context) {
        val dialog = BottomSheetActions(context, {}, SheetSection.ACTIONS, false)

        dialog.title(R.string.attached_tag_actions)

        dialog.addSimpleAction(R.drawable.ic_open, R.string.attached_tag_open) {
            openPropertyTag(tag)
        }

        dialog.addSimpleAction(R.drawable.ic_detach, R.string.attached_tag_detach) {
            removeTag(tag)
        }

        // An empty sheet is never shown.
        if (!dialog.hasNoActions()) {
            dialog.show()
        }
    }

    /**
     * Opens the screen of the given tag.
     *
     * @param tag the tag to open.
     */
    private fun openPropertyTag(tag: Tag) {
        rootRouter.pushScreen(TagScreen(propertyId, tag.id))
    }

    /**
     * Detaches the given tag.
     *
     * @param tag the tag to detach.
     */
    private fun removeTag(tag: Tag) {
        viewModel.detachTag(tag)
    }

    /**
     * Creates the parameters for the view model:
     * property id, entity id and selected ids.
     */
    private fun createViewModelParams() = parametersOf(
        propertyId,
        entityId,
        selectedIds,
    )
}

/**
 * OnClickListener implementation with debounce.
 *
 * @param duration minimum interval between clicks (ms).
 * @param action callback invoked when click passes debounce filter.
 */
private class DebouncedClickListener(
    private val duration: Long,
    private val action: () -> Unit
) : View.OnClickListener {
    /**
     * Time of the last accepted click, from [SystemClock.elapsedRealtime].
     */
    var last = 0L

    /**
     * Handles click events and triggers [action] if debounce passes.
     */
    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        // Strict comparison: with last = 1000 and duration = 300, a click at 1300 is ignored and
        // one at 1301 runs. Only accepted clicks move last, so steady tapping does not push the
        // window forward.
        if (last + duration < now) {
            last = now
            action()
        }
    }
}
