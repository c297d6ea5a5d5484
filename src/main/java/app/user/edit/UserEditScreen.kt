/*
 * Shows an editable list of a user's fields, built by UserEditViewModel, in a RecyclerView. The
 * user id goes to the view model and is also saved in the argument bundle, so the screen can be
 * rebuilt through the Bundle constructor. Binding the layout pads the toolbar and list for window
 * insets, hooks field items so phone, email and tag interactions lead to navigation, and starts a
 * coroutine that sets the title and fills the adapter once the items are ready. The view model's
 * message channel is handed to handleActions when a context becomes available.
 */
package app.user.edit

import app.R
import actions2.ActionMarker
import actions2.UiAction
import app.adapters.ItemAdapterDelegate
import contactinfo.EmailAddress
import contactinfo.PhoneNumber
import app.design.R as DesignR
import app.listcontroller.DecoratedItem
import app.navigation.BindableScreen
import app.navigation.rootRouter
import app.chat.model2.EntityIdList
import app.chat.model2.SelectableIdList
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.os.Bundle
import android.view.View
import co.quateto.fields.properties.item.EmailFieldItem
import co.quateto.fields.properties.item.PhoneFieldItem
import co.quateto.fields.properties.item.TagsFieldItem
import com.bluelinelabs.conductor.Controller
import dev.chrisbanes.insetter.InsetterApplyTypeDsl
import dev.chrisbanes.insetter.InsetterDsl
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf

class UserEditScreen(
    private val userId: Long
) : BindableScreen(
    Bundle().apply {
        putLong("USER_ID", userId)
    }
) {

    // Reads the id back from the saved bundle; if USER_ID is absent, -1 is used.
    constructor(bundle: Bundle) : this(bundle.getLong("USER_ID", -1))

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val viewModel: UserEditViewModel by lazy(LazyThreadSafetyMode.NONE) {
        val vm = getKoin().scopeRegistry.rootScope.get<UserEditViewModel>(UserEditViewModel::class, null) {
            parametersOf(userId)
        }
        // The listener is added inside the lazy block, so it exists only if the view model was
        // created, and destroy runs after the controller itself is destroyed.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                vm.destroy()
            }
        })
        vm
    }

    override fun createBinding(): BindableScreen.ScreenBinding {
        return bindLayout(R.layout.user_edit) { v ->
            val toolbar = v.findViewById<Toolbar>(R.id.toolbar)!!
            val recycler = v.findViewById<RecyclerView>(R.id.recycler)!!

            toolbar.setNavigationOnClickListener(::onNavigateUp)
            toolbar.applyInsetter(::applyToolbarInsets)
            recycler.applyInsetter(::applyContentInsets)

            val layoutManager = LinearLayoutManager(recycler.context)

            recycler.itemAnimator = null
            recycler.layoutManager = layoutManager
            recycler.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(recycler.context, DesignR.color.divider))
            val adapter = ItemAdapterDelegate<DecoratedItem<*>>()
            // Phone and email values are turned into PhoneNumber and EmailAddress deeplinks, the
            // second phone callback does nothing, and tag item clicks open either an id list
            // editor or a selectable filter.
            adapter.addEventHooks(
                listOf(
                    PhoneFieldItem.createPhoneActions(::updatePhone, ::ignorePhoneInput),
                    EmailFieldItem.create(::updateEmail),
                    TagsFieldItem.viewClickBinder(::openTagsEditor, ::openTagsFilter)
                )
            )
            recycler.adapter = adapter

            // The title is edit_profile when the signed-in account's id equals userId and
            // edit_user otherwise; setItems runs only after fieldItemsFlow has been awaited.
            immediateScope.launch {
                toolbar.setTitle(
                    if (viewModel.account.currentUser().id == userId)
                        R.string.edit_profile
                    else
                        R.string.edit_user
                )
                adapter.setItems(viewModel.fieldItemsFlow.await())
            }
        }
    }

    private fun openTagsEditor(it: TagsFieldItem) {
        // Pushes on the root router rather than this screen's router, passing the property id, the
        // user id and the currently selected ids.
        navigate(EntityIdList(it.property.toPropertyId(), userId, it.selectedIds.value), rootRouter)
    }

    private fun openTagsFilter(it: TagsFieldItem) {
        navigate(SelectableIdList(it.property.toPropertyId(), userId, it.selectedIds.value), rootRouter)
    }

    private fun updatePhone(it: String) {
        navigate(PhoneNumber(it))
    }

    private fun ignorePhoneInput(it: String) = Unit

    private fun updateEmail(it: String) {
        navigate(EmailAddress(it))
    }

    private fun onNavigateUp(view: View) {
        // Pops only the top controller of the router hosting this screen.
        router.popCurrentController()
    }

    private fun applyToolbarInsets(insetter: InsetterDsl) {
        insetter.type(statusBars = true, displayCutout = true) { applyToolbarInsetsType(this) }
    }

    private fun applyToolbarInsetsType(type: InsetterApplyTypeDsl) {
        type.padding()
    }

    private fun applyContentInsets(insetter: InsetterDsl) {
        // Unlike the toolbar, which pads only for status bar and cutout, the list also pads for
        // the keyboard and navigation bar so its last fields stay reachable.
        insetter.type(ime = true, navigationBars = true, statusBars = true, displayCutout = true) {
            applyContentInsetsType(this)
        }
    }

    private fun applyContentInsetsType(type: InsetterApplyTypeDsl) {
        type.padding()
    }

    override fun handleAction(action: UiAction) {
        // Actions that are not ActionMarker are dropped here.
        if (action is ActionMarker) {
            dispatchAction(action)
        }
    }

    override fun onContextAvailable(context: Context) {
        handleActions(viewModel.messageChannel)
    }
}
