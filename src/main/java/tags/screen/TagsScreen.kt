/*
 * Shows the tags of one tag property as a list. Tapping a tag opens TagScreen for it, the add
 * button opens TagScreen with -1L, and the toolbar's navigation icon pops this screen. The
 * property id travels through the Bundle, so the screen can be rebuilt from its arguments. Every
 * bound view follows the view model's mainScope.state, and each view also takes padding or margin
 * from system-bar insets.
 */
package tags.screen

import com.mikepenz.fastadapter.FastAdapter
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bindings.ViewBinder
import bindings.bindEnabled
import bindings.bindVisibility
import co.quateto.tags.item.TagItem
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.tag.TagPropertyId
import designsystem.R as DesignR
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.listcontroller.DecoratedItem
import ui.list.ListState
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.rootRouter
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import resources.R
import tag.screen.TagScreen

class TagsScreen(
    private val propertyId: TagPropertyId
) : BindableScreen(
    bundleOf(
        ARG_PROPERTY_ID to propertyId.toString(),
    )
) {

    /**
     * Restores the screen from its saved arguments; the key and string format must match what the
     * primary constructor writes, or propertyId comes back different.
     */
    constructor(args: Bundle) : this(
        propertyId = args.getString(ARG_PROPERTY_ID).run(TagPropertyId.Companion::fromString),
    )

    /**
     * Koin resolves this lazily and receives propertyId as a construction parameter.
     */
    private val viewModel: TagsViewModel by inject { parametersOf(propertyId) }

    override fun createBinding(): BindableScreen.ScreenBinding = bindLayout(
        R.layout.screen_tags,
    ) {
        bindLayout(this, it)
    }

    private fun bindLayout(binder: BindableScreen.ControllerBinder, view: View) {
        binder.bindView<View>(R.id.toolbar) {
            bindToolbar(this)
        }
        binder.bindView<View>(R.id.recyclerView) {
            bindRecyclerView(this)
        }
        binder.bindView<View>(R.id.loading) {
            bindLoadingVisibility(this)
        }
        binder.bindView<View>(R.id.empty) {
            bindEmptyVisibility(this)
        }
        binder.bindView<View>(R.id.addButton) {
            bindAddButton(this)
        }
    }

    private fun bindToolbar(bind: ViewBinder<View>) {
        bind.view.applyInsetter {
            applyToolbarInsets(this)
        }
        // The cast fails with ClassCastException if the view under R.id.toolbar is not a
        // MaterialToolbar.
        val toolbar = bind.view as MaterialToolbar
        toolbar.setNavigationOnClickListener {
            onNavigateUp(it)
        }
    }

    private fun applyToolbarInsets(builder: InsetterDsl) {
        builder.type(statusBars = true, displayCutout = true) {
            applyToolbarTypeInsets(this)
        }
    }

    private fun applyToolbarTypeInsets(type: InsetterApplyTypeDsl) {
        type.padding()
    }

    private fun onNavigateUp(view: View) {
        // Pops from this screen's own router, while tag and add clicks push onto rootRouter.
        router.popCurrentController()
    }

    private fun bindRecyclerView(bind: ViewBinder<View>) {
        bind.view.applyInsetter {
            applyRecyclerInsets(this)
        }
        val recyclerView = bind.view as RecyclerView
        val linearManager = LinearLayoutManager(recyclerView.context)
        // With no item animator, list updates appear at once instead of animating.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = linearManager
        recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
        // The color is resolved through the RecyclerView's context, so that context's theme
        // decides the divider color.
        DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, DesignR.color.divider))
        val mainAdapter = FastAdapter<DecoratedItem<*>>()
        mainAdapter.addEventHook(
            TagItem.createClickHook(onClick = { item ->
                onTagClicked(item)
            })
        )
        recyclerView.adapter = mainAdapter
        viewModel.mainScope.attach(recyclerView, mainAdapter)
        // The list shows only in LIST; in LOADING and EMPTY the sibling loading and empty views
        // take its place.
        bind.bindVisibility(viewModel.mainScope.state) { state ->
            state == ListState.LIST
        }
    }

    private fun applyRecyclerInsets(builder: InsetterDsl) {
        // Navigation-bar insets are applied as padding here, but as margin on the add button,
        // which moves the button itself.
        builder.type(navigationBars = true) {
            applyRecyclerTypeInsets(this)
        }
    }

    private fun applyRecyclerTypeInsets(type: InsetterApplyTypeDsl) {
        type.padding()
    }

    private fun onTagClicked(item: TagItem) {
        // Opens the clicked tag's screen on the root router, reusing this screen's propertyId
        // together with the tag's id.
        this.rootRouter.pushController(
            TagScreen(propertyId, item.itemTag.id)
        )
    }

    private fun bindLoadingVisibility(bind: ViewBinder<View>) = bind.bindVisibility(viewModel.mainScope.state) { state ->
        state == ListState.LOADING
    }

    private fun bindEmptyVisibility(bind: ViewBinder<View>) = bind.bindVisibility(viewModel.mainScope.state) { state ->
        state == ListState.EMPTY
    }

    private fun bindAddButton(bind: ViewBinder<View>) {
        bind.view.applyInsetter {
            applyAddButtonInsets(this)
        }
        val state = viewModel.mainScope.state
        // Enabled is true for every state except LOADING, so the button also works when the list
        // is EMPTY.
        bind.bindEnabled(
            NotLoadingFlow(state)
        )
        val addButton = bind.view
        val debounceMillis = 300L
        val resetOnEveryClick = false
        // The listener below captures this variable, so each binding keeps its own debounce window
        // starting at zero; the first click is accepted unless it comes within 300 ms of boot.
        var lastClickTime = 0L
        // Ignores repeated clicks that follow the last accepted one within the debounce interval.
        addButton.setOnClickListener {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            // The comparison is strict: with lastClickTime at 1000, a click at 1300 is ignored and
            // one at 1301 is accepted and becomes the new reference.
            if (lastClickTime + debounceMillis < elapsedRealtime) {
                lastClickTime = elapsedRealtime
                rootRouter.pushController(
                    TagScreen(propertyId, -1L)
                )
            }
            // While the flag is false, ignored clicks don't move lastClickTime, so rapid tapping
            // still lets one click through each time the window has passed.
            if (resetOnEveryClick) {
                lastClickTime = elapsedRealtime
            }
        }
    }

    private fun applyAddButtonInsets(builder: InsetterDsl) {
        builder.type(navigationBars = true) {
            applyAddButtonTypeInsets(this)
        }
    }

    private fun applyAddButtonTypeInsets(type: InsetterApplyTypeDsl) {
        type.margin()
    }

    companion object {

        /**
         * Bundle key shared by the primary constructor, which writes the string form of
         * propertyId, and the Bundle constructor, which reads it back.
         */
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"
    }
}

// Emits whether the upstream list state is anything other than LOADING.
private class NotLoadingFlow(
    private val upstream: Flow<ListState>
) : Flow<Boolean> {

    /**
     * The flow is cold like upstream: each collect starts a fresh upstream collection and maps its
     * values through NotLoadingCollector.
     */
    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        upstream.collect(
            NotLoadingCollector(collector)
        )
    }

    private class NotLoadingCollector(
        private val collector: FlowCollector<Boolean>
    ) : FlowCollector<ListState> {

        /**
         * Emits for every upstream value, so repeated non-LOADING states produce repeated true
         * values.
         */
        override suspend fun emit(value: ListState) {
            collector.emit(value != ListState.LOADING)
        }
    }
}
