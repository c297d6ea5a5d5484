/*
 * Shows a single-choice list of company sizes, leaving out UNSPECIFIED, and writes the confirmed
 * choice into a ViewModelSetup before closing the screen. createBinding fills adapterList once and
 * preselects the row equal to viewModel.companySize. It then binds the toolbar, the recycler and
 * the confirm button. The recycler's FastAdapter shows that same adapterList, and the confirm
 * button scans it for the selected row. The view model is taken from a Koin scope keyed by the
 * ViewModelSetup class name, so a screen that opens an existing scope gets the instance already
 * stored there.
 */
package app.invite.picker

import com.bluelinelabs.conductor.Controller
import account.CompanySize
import app.accountsetup.ViewModelSetup
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.ListItemDecoration
import app.navigation.BindableScreen
import app.workspaces.Layouts
import app.workspaces.ViewIdRes
import app.workspaces.ViewIds
import bindings.ViewBinder
import com.google.android.material.appbar.MaterialToolbar
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.fastadapter.select.SelectExtension
import com.belbero.workspaces.item.CompanySizeItem
import com.belbero.workspaces.item.SingleOptionItem
import dev.chrisbanes.insetter.applyInsetter
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.core.qualifier.named
import com.google.android.material.R as MaterialR
import ui.view.resolveColor

class CompanySizeFragment : BindableScreen() {

    private val viewModel: ViewModelSetup by lazy(LazyThreadSafetyMode.NONE) {
        val scopeId = ViewModelSetup::class.java.name
        val qualifier = named(ViewModelSetup::class.java.name)
        // The close listener is added only when no scope exists yet, so only the screen that
        // creates the scope closes it; a screen that joins an existing scope leaves it open.
        if (getKoin().getScopeOrNull(scopeId) == null) {
            // Closes the view model scope together with this screen
            addLifecycleListener(object : Controller.LifecycleListener() {
                override fun postDestroy(controller: Controller) {
                    getKoin().getScopeOrNull(scopeId)?.close()
                }
            })
        }
        getKoin().getOrCreateScope(scopeId, qualifier).get(ViewModelSetup::class, null, null)
    }
    private val adapterList = ItemAdapter<DecoratedItem<*>>()

    override fun createBinding() =
        bindLayout(Layouts.fragment_company_size) {
            bind<View>(ViewIds.toolbar) { bindToolbar() }
            bind<View>(ViewIds.recycler_view) { bindRecyclerView() }

            // The list is built inside the binding, and each row's selection is read from the view
            // model at that moment.
            adapterList.set(CompanySize.entries
                .filter { it != CompanySize.UNSPECIFIED }
                .map {
                    CompanySizeItem(
                        value = it,
                        decorations = Decorations(
                            divider = true,
                            dividerLeftOffsetDp = 16f,
                        )
                    ).apply {
                        // A row is preselected by equality with the current value, so when that
                        // value is UNSPECIFIED no row starts selected.
                        isSelected = viewModel.companySize.value == it
                    }
                }
                .also { list ->
                    // The last item leaves room below it for the confirm button
                    list.lastOrNull()?.decorations = Decorations(
                        bottomShadow = true,
                        bottomOffsetsDp = 72f + 16f,
                    )
                }
            )

            bind<View>(ViewIds.confirm_button) { bindConfirmButton() }
        }

    private fun ViewBinder<View>.bindToolbar() {
        view.applyInsetter {
            type(statusBars = true, displayCutout = true) {
                margin()
            }
        }

        val toolbar = view as MaterialToolbar
        toolbar.setTitle(ViewIdRes.company_size_title)
        toolbar.setNavigationOnClickListener {
            // The back arrow pops the screen without writing anything to the view model.
            router.popCurrentController()
        }
    }

    private fun ViewBinder<View>.bindRecyclerView() {
        val recyclerView = view as RecyclerView
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = LinearLayoutManager(view.context)
        recyclerView.addItemDecoration(
            ListItemDecoration(view.context, resolveColor(MaterialR.attr.colorSurface, view.context))
        )
        recyclerView.adapter = FastAdapter<DecoratedItem<*>>().apply {
            addAdapter(0, adapterList)
            addEventHook(SingleOptionItem.createCheckHook())
            addEventHook(SingleOptionItem.createRadioHook())
            // Single selection means choosing a row clears the previous one, so at most one row is
            // selected when the confirm button looks for it.
            addExtension(SelectExtension(this).also {
                it.isSelectable = true
                it.multiSelect = false
            })
            onClickListener = { _, _, _, _ -> true }
        }
    }

    private fun ViewBinder<View>.bindConfirmButton() {
        view.applyInsetter {
            // Padding for the keyboard and navigation bar keeps the button above both.
            type(ime = true, navigationBars = true) {
                padding()
            }
        }

        // lastClick is captured by the listener to drop taps within 300 ms of the last accepted
        // one. For example, after a tap accepted at 1000, a tap at 1300 is dropped (1300 < 1300 is
        // false) and one at 1301 is accepted.
        var lastClick = 0L
        view.setOnClickListener {
            SystemClock.elapsedRealtime().let {
                if (lastClick + 300L < it) {
                    lastClick = it

                    val item = adapterList.adapterItems.firstOrNull { it.isSelected }
                    // If no row is selected, the tap does nothing and the screen stays open,
                    // although lastClick has already been updated.
                    if (item is CompanySizeItem) {
                        // The value is written before popping, so it is already set when this
                        // screen leaves.
                        viewModel.companySize.value = item.value
                        router.popCurrentController()
                    }
                }
            }
        }
    }
}
