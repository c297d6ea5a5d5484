/*
 * Shows the users of one tag inside one chat as a list, with a toolbar, a loading indicator and an
 * empty view all driven by the view model's load state. The view model comes from a Koin scope
 * named after the chat and tag, and a per-name counter in the companion object decides when that
 * scope closes. Tapping a user opens that user unless it is the current user. The item's second
 * callback asks the view model for the caller's rights and may show an actions sheet offering a
 * role change.
 */
package app.chat.tag

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.quateto.items.common.user.UserItem
import com.bluelinelabs.conductor.Controller
import com.google.android.material.appbar.MaterialToolbar
import com.belbero.model.user.User
import app.chat.role.ChangeRoleScreen
import app.navigation.BindableScreen
import app.navigation.pushController
import app.parcel.UserKeyParcel
import app.listcontroller.DecoratedItem
import com.mikepenz.fastadapter.FastAdapter
import app.navigation.rootRouter
import ui.list.ListState
import bindings.ViewBinder
import bindings.bindVisibility
import app.chat.ColorIds
import app.chat4.UserActions
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import chat.BindingIds
import chat.LayoutIds
import chat.TabIds

class UserGarsaTorScreen(
    private val tagId: Long,
    private val chatId: Long,
) : BindableScreen(
    bundleOf(
        "TAG_ID" to tagId,
        "CHAT_ID" to chatId
    )
), UserActions {

    /**
     * Rebuilds the screen from the bundle built by the primary constructor, so the key strings
     * here must match that bundleOf. A missing key reads as 0.
     */
    constructor(bundle: Bundle) : this(
        tagId = bundle.getLong("TAG_ID"),
        chatId = bundle.getLong("CHAT_ID")
    )

    // The view model lives in a Koin scope shared per chat and tag; a lifecycle callback of this screen closes it
    private val viewModel: UserGarsaTorViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Screens for the same chat and tag share a name and so share a scope and view model; chat
        // 5 with tag 9 gives "garsaTor:5:9".
        val name = "garsaTor:$chatId:$tagId"
        // Every screen counts itself as a user of the scope, and the last one destroyed closes
        // it.
        scopeUsers[name] = (scopeUsers[name] ?: 0) + 1
        // Registered only when the lazy view model is first read, so a screen that never touches
        // viewModel is never counted.
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                // With two screens open on one name the count is 2. The first destroy leaves 1 and
                // keeps the scope, and the second reaches 0, removes the entry and closes the
                // scope. A missing entry falls back to 1 and so also closes.
                val left = (scopeUsers[name] ?: 1) - 1
                if (left > 0) {
                    scopeUsers[name] = left
                } else {
                    scopeUsers.remove(name)
                    getKoin().getScopeOrNull(name)?.close()
                }
            }
        })
        // Reuses an open scope with this name or creates one typed by the view model class name,
        // passing tagId and chatId as parameters.
        getKoin()
            .getOrCreateScope(name, named(UserGarsaTorViewModel::class.java.name))
            .get(UserGarsaTorViewModel::class, null) { createScopeParams(this) }
    }

    override fun createBinding() = bindLayout(LayoutIds.userGarsaTor) {
            bindLayoutListeners()
        }

    private fun ControllerBinder.bindLayoutListeners() {
        bind<MaterialToolbar>(BindingIds.toolbar) { bindToolbar(this@bindLayoutListeners) }
        bind<RecyclerView>(BindingIds.list) { bindRecyclerView(this@bindLayoutListeners) }
        bind<ContentLoadingProgressBar>(BindingIds.progress) { bindLoadingState() }
        bind<View>(BindingIds.empty) { bindEmptyState() }
    }

    private fun ViewBinder<RecyclerView>.bindRecyclerView(binder: ControllerBinder) {

        view.applyInsetter {
            type(true, true) { padding() }
        }

        val recycler = view

        recycler.layoutManager = LinearLayoutManager(recycler.context)

        recycler.itemAnimator = null

        recycler.addItemDecoration(DecoratedItem.createItemDecoration())

        val rv = recycler
        DecoratedItem.setDividerColor(ContextCompat.getColor(rv.context, ColorIds.divider))

        val atype = FastAdapter<DecoratedItem<*>>()

        // The first callback handles a plain user click. The second opens the actions sheet using
        // the binder's context.
        val items = UserItem.createClickListener(
            { item -> onUserClicked(item)
            },
            { item -> showUserActions(binder.context, item.user)
            }
        )
        atype.addEventHook(items)

        recycler.adapter = atype

        // Connects the list to the view model, which fills the adapter and publishes loadState.
        viewModel.actions.attach(recycler, atype)

        // The list shows only in the LIST state. The progress bar and the empty view read the same
        // state.
        bindVisibility(viewModel.actions.loadState) { it == ListState.LIST }

    }

    private fun onUserClicked(item: UserItem) {
        // Tapping one's own entry does nothing.
        if (!viewModel.isCurrentUser(item.user.id)) {
            navigate(UserKeyParcel(item.user.id), rootRouter)
        }
    }

    private fun ViewBinder<ContentLoadingProgressBar>.bindLoadingState() {
        bind(viewModel.actions.loadState) { state ->
            when (state) {
                ListState.LOADING -> view.show()
                else -> view.hide()
            }
        }
    }

    private fun ViewBinder<View>.bindEmptyState() {
        bindVisibility(viewModel.actions.loadState) {
            it == ListState.EMPTY
        }
    }

    private fun ViewBinder<MaterialToolbar>.bindToolbar(binder: ControllerBinder) {

        view.applyInsetter {
            type(false, false, true) { padding() }
        }

        val toolbar = view

        toolbar.setNavigationOnClickListener(::onNavigateUp)

        // The title waits for the tag. A null tag is formatted as an empty name.
        asyncProperty {
            val tag = viewModel.tagFlow.await()
            val tagName = tag?.name ?: ""
            view.title = binder.context.getString(TabIds.garsaTorTitle, tagName)
        }

    }

    private fun onNavigateUp(view: View) {
        router.popCurrentController()
    }

    /**
     * Runs on mainScope because fetching rights suspends. No sheet is shown without any rights,
     * and the change-role entry is added only with canEditRole.
     */
    private fun showUserActions(context: Context, user: User): Job {
        return mainScope.launch {

            val rights = viewModel.actionsRights(user)

            if (rights.anyRights) {
                showUserActionsSheet(context, mainScope, user) { ui ->

                    if (rights.canEditRole) {
                        ui.changeRole {
                            rootRouter.pushController(ChangeRoleScreen(user.id, chatId))
                        }
                    }

                }
            }

        }
    }

    private fun createScopeParams(screen: UserGarsaTorScreen) =
        parametersOf(screen.tagId, screen.chatId)

    private companion object {
        // Live screen counts per scope name, shared by every instance of this screen.
        private val scopeUsers = mutableMapOf<String, Int>()
    }

}
