/*
 * Shows a searchable list of public chats and opens a chat when an item is tapped. Search text is
 * bound two ways to a state flow. After the length filter, an 800 ms debounce and duplicate
 * removal, it reaches the view model's data source, whose load state decides whether the progress
 * view, the empty view or the list is visible. The view model is fetched lazily from the root Koin
 * scope and destroyed after the screen. A data observer scrolls back to the top when one item is
 * inserted at position 0 while the list rests at the top.
 */
package app.jalrenex

import com.mikepenz.fastadapter.FastAdapter
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.listcontroller.DecoratedItem
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import bindings.bindTwoWay
import bindings.visibleWhen
import co.quateto.discussions.item.PublicChatItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import coroutines.launchIn
import deeplink.PlainChatDeeplink
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import theme.Dimens
import ui.list.ListState
import ui.view.resolveColor

class JalreNexScreen : BindableScreen() {
    /**
     * The destroy listener is registered on first access, so destroy runs only for a view model
     * that was actually created.
     */
    private val viewModel: JalreNexViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Taken from the root scope rather than a screen-bound one, so its cleanup relies on the
        // postDestroy listener below.
        val instance = getKoin().scopeRegistry.rootScope.get<JalreNexViewModel>(JalreNexViewModel::class, null, null)
        // The view model lives as long as this screen.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                instance.destroy()
            }
        })
        instance
    }

    /**
     * Raw search text, bound two ways to the search field; it starts empty.
     */
    private val query = MutableStateFlow("")

    init {
        // The initial empty value also passes through, so an empty query reaches the data source
        // about 800 ms after creation, and that first collection creates the view model. Example:
        // typing "abc" and pausing sends "abc" once; changing "ab" to "a" maps both to empty, and
        // distinctUntilChanged sends nothing new.
        query
            .debounceTextQuery()
            .debounce(800)
            .distinctUntilChanged()
            .launchIn(mainScope) { query ->
                viewModel.chats.setSearchQuery(query)
            }
    }

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(R.layout.screen_public_chats) {
            bind<MaterialToolbar>(R.id.toolbar) {
                view.applyInsetter {
                    type(statusBars = true, displayCutout = true) {
                        padding()
                    }
                }

                view.setNavigationOnClickListener {
                    router.popCurrentController()
                }
            }

            bind<EditText>(R.id.search_input) {
                bindTwoWay(query, true)
            }

            bind<View>(R.id.progress) {
                visibleWhen(viewModel.chats.loadState) { it == ListState.LOADING }
            }
            bind<View>(R.id.empty_view) {
                // An empty list and an empty search result share the same empty view.
                visibleWhen(viewModel.chats.loadState) { it == ListState.EMPTY || it == ListState.EMPTY_SEARCH }
            }

            bind<RecyclerView>(R.id.chats_list) {
                view.applyInsetter {
                    type(navigationBars = true) {
                        padding()
                    }
                }

                visibleWhen(viewModel.chats.loadState) { it == ListState.LIST }

                val manager = LinearLayoutManager(view.context)
                view.itemAnimator = null
                view.layoutManager = manager

                ListItemDecoration(view.context, resolveColor(Dimens.dividerColor, view.context)).also {
                    view.addItemDecoration(it)
                }

                val items = FastAdapter<DecoratedItem<*>>()
                // Tapping a chat navigates through this screen's router to a deeplink carrying
                // that chat's id.
                items.addEventHook(PublicChatItem.create { chat ->
                    navigate(PlainChatDeeplink(chat.chat.id), router)
                })
                viewModel.chats.attach(view, items)
                // A threshold of 1 means only single-item inserts at the top can trigger the
                // scroll.
                items.registerAdapterDataObserver(ScrollToTopObserver(
                    insertThreshold = 1,
                    recyclerView = view
                ))
                view.adapter = items
            }
        }
    }

    /**
     * After a small insert at position 0, RecyclerView keeps the old first item anchored, so the
     * new item would sit above the visible area; this observer scrolls back to show it.
     */
    private class ScrollToTopObserver(
        private val insertThreshold: Int,
        private val recyclerView: RecyclerView,
    ): RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            // Example: one item inserted at 0 passes; two items at 0, or one item at 5, return
            // early.
            if (positionStart != 0 || itemCount > insertThreshold) return

            // Scrolls only when the list is idle and the linear manager reports position 0 as the
            // first visible item, so a user who is scrolling or reading further down is not moved.
            if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                (recyclerView.layoutManager as? LinearLayoutManager)
                    ?.takeIf { it.findFirstVisibleItemPosition() == 0 }
                    ?.let { recyclerView.scrollToPosition(0) }
            }
        }
    }

    // Queries of two characters or fewer are sent as an empty search.
    private fun Flow<String>.debounceTextQuery(minQueryLength: Int = 2): Flow<String> =
        map { value -> value.takeIf { it.length > minQueryLength } ?: "" }
}
