/*
 * Shows a searchable list of tags for one tag property and lets the user pick several of them,
 * then saves the picks for an entity. The constructor arguments are also written to a Bundle, so
 * the screen can be rebuilt through the Bundle constructor. A view model is fetched lazily from
 * Koin and destroyed after the screen. Its selection drives every bound view: the list, progress,
 * empty states, search field, save button and chips. Ticking a list item changes selectedTagsFlow,
 * which in turn updates the chips, the search field width and the save button.
 */
package app.tags.available

import actions2.EmptyAction
import actions2.UiAction
import com.bluelinelabs.conductor.Controller
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tag.screen.TagScreen
import app.navigation.BindableScreen
import app.navigation.pushScreen
import app.navigation.rootRouter
import app.phone.openUri
import app.listcontroller.DecoratedItem
import bindings.launchOnClick
import bindings.show
import bindings.visibleWhen
import app.ui.extensions.createChip
import co.quateto.items.common.PromptItem
import co.quateto.tags.item.TagItem
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mikepenz.fastadapter.FastAdapter
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.EmptyView
import dev.chrisbanes.insetter.applyInsetter
import errors.ErrorHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import androidx.recyclerview.widget.LinearSmoothScroller
import ui.list.ListState
import tags.R
import ui.R as UiR
import app.phone.dpToPxInt

class AvailableTagsScreen : BindableScreen {

    /**
     * Keeps each argument twice: in the Bundle passed to the base class, and in the fields. The
     * selected ids go into the Bundle as a LongArray.
     */
    constructor(
        propertyId: TagPropertyId,
        entityId: Long,
        selectedIds: List<Long>,
        showSelected: Boolean = false
    ) : super(
        bundleOf(
            ARG_PROPERTY_ID to propertyId.toString(),
            ARG_ENTITY_ID to entityId,
            ARG_SELECTED_IDS to selectedIds.toLongArray(),
            ARG_SHOW_SELECTED to showSelected,
        )
    ) {
        this.propertyId = propertyId
        this.entityId = entityId
        this.selectedIds = selectedIds
        this.showSelected = showSelected
    }

    /**
     * Rebuilds the screen from a saved Bundle. A missing id array becomes an empty list, and a
     * missing show-selected flag becomes false.
     */
    constructor(bundle: Bundle) : this(
        TagPropertyId.fromString(bundle.getString(ARG_PROPERTY_ID)),
        bundle.getLong(ARG_ENTITY_ID),
        bundle.getLongArray(ARG_SELECTED_IDS)?.toList() ?: emptyList(),
        bundle.getBoolean(ARG_SHOW_SELECTED, false),
    )

    private val propertyId: TagPropertyId
    private val entityId: Long
    private val selectedIds: List<Long>
    private val showSelected: Boolean

    companion object {
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"
        private const val ARG_ENTITY_ID = "ARG_ENTITY_ID"
        private const val ARG_SELECTED_IDS = "ARG_SELECTED_IDS"
        private const val ARG_SHOW_SELECTED = "ARG_SHOW_SELECTED"
    }

    override fun createBinding() = bindLayout(R.layout.screen_available_tags) {
        bind<MaterialToolbar>(R.id.toolbar) {
            view.applyInsetter {
                type(false, false, true, false, false, true) { padding() }
            }
            view.setNavigationOnClickListener { router.popCurrentController() }
        }
        val list = bind<RecyclerView>(R.id.list) {
            view.applyInsetter {
                type(false, true) { padding() }
            }
            val recyclerView = view
            val layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, UiR.color.divider))
            val adapter = FastAdapter<DecoratedItem<*>>()
            // A checked item adds its tag to the selection and an unchecked one removes it. Either
            // way the search text is then cleared, which runs the debounced search below with an
            // empty query.
            adapter.addEventHook(
                TagItem.createClickHook(onSelected = { item, checked ->
                    if (checked) {
                        val selected = presenter.selection.selectedTagsFlow
                        selected.value = selected.value + item.itemTag
                    } else {
                        val selected = presenter.selection.selectedTagsFlow
                        selected.value = selected.value - item.itemTag
                    }
                    this@AvailableTagsScreen.view?.findViewById<EditText>(R.id.search)?.setText("")
                })
            )
            adapter.addEventHook(PromptItem.createLinkClickAdapter { url -> openUri(Uri.parse(url), context) })
            recyclerView.adapter = adapter
            // Hands the RecyclerView and adapter to the selection, which fills the list and
            // reports loadState.
            presenter.selection.attach(view, adapter)
            visibleWhen(presenter.selection.loadState) { it == ListState.LIST }
        }
        bind<View>(R.id.progress) {
            visibleWhen(presenter.selection.loadState) { it == ListState.LOADING }
        }
        // The content stays visible for EMPTY_SEARCH and EXISTS, and the empty view is also shown
        // in those two states. So in those states both are on screen, while EMPTY and ERROR show
        // only the empty view.
        bind<View>(R.id.content) {
            visibleWhen(presenter.selection.loadState) { it != ListState.EMPTY && it != ListState.ERROR }
        }
        bind<EmptyView>(R.id.empty) {
            visibleWhen(presenter.selection.loadState) {
                it == ListState.EMPTY_SEARCH || it == ListState.EMPTY || it == ListState.EXISTS || it == ListState.ERROR
            }
            // In EMPTY_SEARCH and EXISTS the text waits for the first non-null search query, so
            // the message always holds a query string.
            observe(presenter.selection.loadState) { state ->
                when (state) {
                    ListState.EMPTY_SEARCH -> {
                        val emptyView = view.setIconRes(R.drawable.ic_empty_search)
                            .setTitleRes(R.string.tags_empty_search_title)
                            .setDescriptionRes(R.string.tags_empty_search_message)
                        val text = context.getString(
                            R.string.tags_empty_search_action,
                            presenter.selection.searchQuery.filterNotNull().first()
                        )
                        emptyView.setActionText(text) {
                            // Reads the query when the action is tapped, not when the view was set
                            // up. It opens the tag editor with id -1 and that text.
                            rootRouter.pushScreen(TagScreen(propertyId, -1L, presenter.selection.searchQuery.value))
                        }
                    }
                    ListState.EMPTY -> {
                        view.setIconRes(R.drawable.ic_empty_tags)
                            .setTitleRes(R.string.tags_empty_title)
                            .setDescriptionRes(R.string.tags_empty_message)
                            .setActionRes(R.string.tags_empty_action) {
                                rootRouter.pushScreen(TagScreen(propertyId, -1L))
                            }
                    }
                    ListState.EXISTS -> {
                        val emptyView = view.setIconRes(R.drawable.ic_tag_exists)
                            .setTitleRes(R.string.tags_exists_title)
                        val message = context.getString(
                            R.string.tags_exists_message,
                            presenter.selection.searchQuery.filterNotNull().first()
                        )
                        // clearAction drops any button left over from an earlier state, since this
                        // state offers no action.
                        emptyView.setDescription(message).clearAction()
                    }
                    ListState.ERROR -> {
                        val emptyView = view.setIconRes(R.drawable.ic_error)
                            .setTitleRes(R.string.tags_error_title)
                        emptyView.setDescription(context.getString(R.string.tags_error_message))
                            .setActionRes(R.string.tags_error_retry) { presenter.selection.refresh() }
                    }
                    else -> Unit
                }
            }
        }
        bind<EditText>(R.id.search) {
            // Holds the pending debounce job. Each keystroke cancels it and starts a new one.
            var searchJob: Job? = null
            view.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    searchJob?.cancel()
                    // Debounces typing before the query is applied
                    searchJob = viewScope.launch {
                        // Only text that stays unchanged for 800 ms is applied. For example,
                        // typing "a" and then "b" 300 ms later cancels the first job, so only "ab"
                        // is searched, 800 ms after the last key.
                        delay(800L)
                        val query = s?.toString()
                        // The check uses exact equality, so null and "" count as different
                        // queries. The same text typed again does not trigger a refresh.
                        if (presenter.selection.searchQuery.value != query) {
                            presenter.selection.searchQuery.value = query
                            presenter.selection.refresh()
                        }
                    }
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            observe(presenter.selection.selectedTagsFlow) { selected ->
                view.minWidth = if (selected.isEmpty()) {
                    view.resources.displayMetrics.widthPixels - 32.dpToPxInt()
                } else {
                    200.dpToPxInt()
                }
            }
        }
        bind<FloatingActionButton>(R.id.fab) {
            view.applyInsetter {
                type(false, true) { margin() }
            }
            val selected = presenter.selection.selectedTagsFlow
            // The button shows while at least one tag is selected. If showSelected was passed as
            // true, it shows even with an empty selection.
            show(selected.map { it.isNotEmpty() || showSelected })
            // Saving runs as a coroutine started by the click, and gets the current context and
            // the button itself.
            launchOnClick { saveTagsCoroutine(context, view) }
        }
        // One scroller is shared by all chips, and its target is set anew on each tap.
        val scroller = LinearSmoothScroller(context)
        bind<ChipGroup>(R.id.chips) {
            observe(presenter.selection.selectedTagsFlow) { selected ->
                val shown = view.children.mapNotNull { it.tag as? Tag }.toSet()
                for (tag in shown.subtract(selected)) {
                    view.removeViewAt(view.children.indexOfFirst { it.tag == tag })
                }
                for (tag in selected.subtract(shown)) {
                    val chip = createChip(view, tag, tag.name, null)
                    // Colours the chip with the tag's own colour, with the text colour taken from
                    // a resource.
                    chip.chipBackgroundColor = ColorStateList.valueOf(tag.color(chip.context))
                    chip.setTextColor(ContextCompat.getColor(chip.context, R.color.tag_chip_text))
                    // Each chip keeps its own last tap time. A tap within 300 ms of the previous
                    // accepted tap on the same chip is dropped.
                    var lastClickTime = 0L
                    // Scrolls the list to the tapped tag, ignoring repeated taps within 300 ms
                    chip.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastClickTime + 300L < now) {
                            lastClickTime = now
                            // Searches only the first sub-adapter and casts every item to TagItem.
                            // The scroll happens only if the tag is found.
                            val index = (list.view.adapter as? FastAdapter<*>)
                                ?.adapter(0)
                                ?.adapterItems
                                ?.indexOfFirst { (it as TagItem).itemTag == tag }
                            if (index != null && index != -1) {
                                scroller.targetPosition = index
                                list.view.layoutManager?.startSmoothScroll(scroller)
                            }
                        }
                    }
                    // Inserting at childCount - 1 keeps the group's last child at the end, after
                    // all tag chips.
                    view.addView(chip, view.childCount - 1)
                }
            }
        }
        // Events from the view model are sent to handleAction.
        handleActions(presenter.events)
    }

    /**
     * An EmptyAction closes this screen, and every other action goes to the base class.
     */
    override fun handleAction(action: UiAction) {
        if (action is EmptyAction) {
            router.popCurrentController()
        } else {
            super.handleAction(action)
        }
    }

    /**
     * Created on first access with no locking, so it must be read from one thread. The Koin lookup
     * gets the four screen arguments as parameters. The lifecycle listener is added at that time,
     * so destroy runs after the screen is destroyed only if the presenter was ever accessed.
     */
    private val presenter: AvailableTagsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val viewModel = getKoin().scopeRegistry.rootScope.get<AvailableTagsViewModel>(
            AvailableTagsViewModel::class,
            null
        ) { parametersOf(propertyId, entityId, selectedIds, showSelected) }
        // Releases the view model together with the screen
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                viewModel.destroy()
            }
        })
        viewModel
    }

    private suspend fun saveTagsCoroutine(context: Context, button: FloatingActionButton?) {
        // With entity id -1, the tags are only sent back through the view model. There is no error
        // handling and the button stays enabled.
        if (entityId == -1L) {
            presenter.sendTags()
            return
        }
        // Failures from attachTags are passed to ErrorHandler with the context. The button is off
        // during the call, and finally turns it back on even when the call throws.
        ErrorHandler.handle(context) {
            button?.isEnabled = false
            try {
                presenter.attachTags()
            } finally {
                button?.isEnabled = true
            }
        }
    }
}
