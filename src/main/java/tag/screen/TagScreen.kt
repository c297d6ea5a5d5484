/*
 * Shows a tag's items in a list and lets the user create the tag or delete it, closing itself when
 * the view model emits an EmptyAction. The constructor arguments are also written to the Bundle,
 * so the Bundle constructor can rebuild the screen from the same keys. The view model is built
 * lazily from those arguments on first use, then createBinding wires the toolbar, list and
 * progress view to its flows. Actions from viewModel.events arrive at handleAction, and the list's
 * button clicks and the delete menu item launch coroutines in mainScope.
 */
package tag.screen

import actions2.UiAction
import actions2.EmptyAction
import actions2.SnackbarAction
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import binding.bindNavigationClick
import binding.bindTitle
import binding.bindVisible
import com.bluelinelabs.conductor.Controller
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.item.MaterialButtonItem
import dev.chrisbanes.insetter.applyInsetter
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.dialogs.LoadingDialog
import org.koin.core.parameter.parametersOf
import app.navigation.BindableScreen
import tag.R
import ui.R as UiR
import coroutines.launchIn
import app.listcontroller.DecoratedItem
import ui.view.addItem
import ui.view.hideKeyboard
import ui.view.resolveColorStateList

class TagScreen : BindableScreen {
    /**
     * These three values are the only inputs the view model receives, passed in this order through
     * parametersOf.
     */
    private val propertyId: TagPropertyId
    private val id: Long
    private val name: String?

    // Resolved from the root Koin scope and destroyed together with the screen.
    private val viewModel: TagViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val model = getKoin().scopeRegistry.rootScope.get<TagViewModel>(TagViewModel::class, null) {
            parametersOf(propertyId, id, name)
        }
        // The listener is registered inside the lazy block, so destroy is hooked up only if the
        // view model was ever created.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun preDestroy(controller: Controller) {
                model.destroy()
            }
        })
        model
    }

    /**
     * propertyId is stored as its toString form and read back with TagPropertyId.fromString, so
     * those two must stay inverse; name may be null.
     */
    constructor(propertyId: TagPropertyId, id: Long, name: String? = null) : super(
        bundleOf(ARG_PROPERTY_ID to propertyId.toString(), ARG_ID to id, ARG_NAME to name)
    ) {
        this.propertyId = propertyId
        this.id = id
        this.name = name
    }

    /**
     * Bundle.getLong returns 0 when the key is absent, so a bundle missing ARG_ID yields id 0
     * rather than -1.
     */
    constructor(bundle: Bundle) : this(
        TagPropertyId.fromString(bundle.getString(ARG_PROPERTY_ID)),
        bundle.getLong(ARG_ID),
        bundle.getString(ARG_NAME)
    )

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(R.layout.screen_tag) {
            bind<Toolbar>(R.id.toolbar) {
                view.applyInsetter {
                    type(statusBars = true, displayCutout = true) {
                        padding()
                    }
                }
                bindNavigationClick { router.popController(this@TagScreen) }
                bindTitle(viewModel.title)
                // The item starts hidden; the loading observer below decides when it appears.
                view.menu.addItem(
                    R.id.action_delete,
                    R.string.delete_tag,
                    R.drawable.ic_delete,
                    iconTint = resolveColorStateList(R.attr.iconTint, this@bindLayout.context),
                    showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS,
                    visible = false
                ) {
                    deleteTag(this@bindLayout.context)
                }
                // For example, loading false with id 5 shows the item, while id -1 keeps it hidden
                // whatever the loading state.
                observe(viewModel.loading) {
                    view.menu.findItem(R.id.action_delete)
                        ?.setVisible(it.not() && id != -1L)
                }
            }
            bind<RecyclerView>(R.id.list) {
                view.applyInsetter {
                    type(navigationBars = true) {
                        padding()
                    }
                }
                val itemAdapter = ItemAdapter<DecoratedItem<*>>()
                // Each emission replaces the whole adapter content rather than merging with it.
                viewModel.items.launchIn(mainScope) { items -> itemAdapter.set(items) }
                view.itemAnimator = null
                view.layoutManager = LinearLayoutManager(view.context)
                view.addItemDecoration(DecoratedItem.createItemDecoration())
                DecoratedItem.setDividerColor(ContextCompat.getColor(view.context, UiR.color.divider))
                val listAdapter = FastAdapter<DecoratedItem<*>>()
                listAdapter.addAdapter(0, itemAdapter)
                // A click on a MaterialButtonItem row calls createTag with the clicked item.
                listAdapter.addEventHook(MaterialButtonItem.createOnClickListener { context, item -> createTag(context, item) })
                view.adapter = listAdapter
                // The list and the progress view use opposite values of the same loading flow, so
                // exactly one of them is visible at a time.
                bindVisible(viewModel.loading.map { !it })
            }
            bind<View>(R.id.progress) {
                bindVisible(viewModel.loading)
            }
            handleActions(viewModel.events)
        }
    }

    /**
     * Action types other than these two are ignored, because this when has no else branch.
     */
    override fun handleAction(action: UiAction) {
        when (action) {
            is SnackbarAction -> action.show(view)
            is EmptyAction -> router.popCurrentController()
        }
    }

    /**
     * The clicked button is disabled before the call runs, so further taps on it cannot start a
     * second create while the loading dialog is up.
     */
    private fun createTag(context: Context, item: MaterialButtonItem): Job {
        return mainScope.launch {
            item.enabledFlow.value = false
            view?.hideKeyboard()
            LoadingDialog.withLoading(context) {
                viewModel.createTag()
            }
        }
    }

    // Asks for confirmation first; declining or dismissing the dialog cancels the deletion.
    private fun deleteTag(context: Context): Job = mainScope.launch {
        // Resuming with true continues to viewModel.delete. Resuming with a CancellationException
        // instead ends the launched job, so the delete line is never reached.
        suspendCancellableCoroutine<Boolean> { request ->
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.delete_tag_title)
                .setMessage(R.string.delete_tag_message)
                .setPositiveButton(R.string.delete) { dialog, which -> request.resume(true) }
                .setNegativeButton(R.string.cancel) { dialog, which -> request.resumeWithException(CancellationException()) }
                .setOnCancelListener { request.resumeWithException(CancellationException()) }
                .show()
        }
        viewModel.delete()
    }

    /**
     * These keys are shared by the writing constructor and the Bundle constructor; renaming one
     * breaks restoring screens saved earlier.
     */
    companion object {
        private const val ARG_PROPERTY_ID = "ARG_PROPERTY_ID"

        private const val ARG_ID = "ARG_ID"

        private const val ARG_NAME = "ARG_NAME"
    }
}
