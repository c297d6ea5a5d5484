/*
 * Builds the task creation form on a Conductor screen, rendering the view model's field items in a
 * RecyclerView and turning item clicks into navigation or view model calls. The task arguments
 * travel in the screen's Bundle, so the screen can be rebuilt from the Bundle alone. The view
 * model is created on first use and destroyed after the screen is destroyed. Two collectors read
 * the view model's action markers: one scrolls the list back to the top on a ResetAction, and the
 * other passes each ActionMarker to dispatchAction.
 */
package task.args

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions2.ActionMarker
import actions2.ResetAction
import actions2.UiAction
import app.adapters.ItemAdapterDelegate
import app.design.R as DesignR
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.chat.model2.EntityIdList
import app.chat.model2.SelectableIdList
import app.chat.subtype.SubTypeChatSelector
import app.dialogs.LoadingDialog
import coroutines.launchIn
import ui.view.hideKeyboard
import links.AttachTaskResult
import form.Releasable
import app.listcontroller.DecoratedItem
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.rootRouter
import app.phone.isAtLeastTiramisu
import app.tasks.Ids
import app.tasks.Layouts
import app.tasks.Strings
import app.tasks.Styles
import co.quateto.fields.properties.item.TagsFieldItem
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectionParameters
import com.belbero.tasks.item.TaskLinkFieldItem
import com.belbero.tasks.item.TaskPerformersItem
import com.belbero.ui.views.item.MaterialButtonItem
import dev.chrisbanes.insetter.applyInsetter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import com.bluelinelabs.conductor.Controller
import org.koin.core.parameter.parametersOf
import select.users.SelectUsersScreen

/**
 * The args are stored under the key TASK_ARGS, which the Bundle constructor reads back when the
 * screen is recreated.
 */
class TaskCreateScreen(private val args: TaskCreateArgs) : BindableScreen(
    Bundle().apply { putParcelable("TASK_ARGS", args) },
) {

    // Restores the args from a saved Bundle and throws IllegalStateException if the key is missing
    // or holds null.
    constructor(bundle: Bundle) : this(
        (if (isAtLeastTiramisu()) {
            // The typed getParcelable overload is used on API 33 and later; older releases use the
            // deprecated untyped call.
            bundle.getParcelable("TASK_ARGS", TaskCreateArgs::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<TaskCreateArgs>("TASK_ARGS")
        }) ?: error("No parcelable in the bundle with key TASK_ARGS")
    )

    // Resolved from the root Koin scope and destroyed together with this screen.
    private val viewModel: TaskCreateViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // The lazy block is not synchronized, and the destroy listener is registered only inside
        // it, so vm.destroy runs only if the view model was read at least once.
        val vm = getKoin().scopeRegistry.rootScope.get<TaskCreateViewModel>(TaskCreateViewModel::class, null) {
            parametersOf(args)
        }
        addLifecycleListener(object : Controller.LifecycleListener() {
            override fun postDestroy(controller: Controller) {
                vm.destroy()
            }
        })
        vm
    }

    // The button is disabled before the keyboard is hidden and the task is created, so further
    // taps cannot start a second createTask; nothing in this method enables it again.
    private fun launchCreateTask(context: Context, item: MaterialButtonItem) =
        mainScope.launch {
            item.enabledFlow.value = false
            view?.hideKeyboard()
            LoadingDialog.withLoading(context) {
                viewModel.createTask()
            }
        }

    override fun createBinding() = bindLayout(Layouts.TASK_CREATE) {
        bind<Toolbar>(Ids.toolbar) {
            // Adds the status bar height as vertical padding so the toolbar sits below the status
            // bar.
            view.applyInsetter {
                type(statusBars = true) {
                    padding(vertical = true)
                }
            }

            view.setNavigationOnClickListener {
                router.popController(this@TaskCreateScreen)
            }
            // For an existing task, the toolbar title follows the linked entity's name, and a null
            // entity or name sets a null title.
            if (!viewModel.isNew) {
                observe(viewModel.linkedEntity.map { it?.name }) { view.title = it }
            }
        }

        bind<RecyclerView>(Ids.recycler) {
            // Pads the list by the keyboard and navigation bar insets so the last rows stay
            // reachable while typing.
            view.applyInsetter {
                type(ime = true, navigationBars = true) {
                    padding()
                }
            }
            val recyclerView = view
            val layoutManager = LinearLayoutManager(recyclerView.context)
            // Removing the item animator means list updates are drawn without change animations.
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(ContextCompat.getColor(recyclerView.context, DesignR.color.divider))

            val adapter = ItemAdapterDelegate<DecoratedItem<*>>()
            // This is the same adapter object under a second name, so hooks added here apply to
            // the adapter that receives the items.
            val compositeAdapter = adapter
            compositeAdapter.addEventHooks(
                listOf(
                    TaskLinkFieldItem.attachDetachHook(
                        { showCreateMenu(this@bindLayout.context) },
                        { viewModel.detachLinkedEntity() },
                    ),
                    TaskPerformersItem.createClickAdapter(::submitCurrentUsers),
                    MaterialButtonItem.createOnClickListener(::launchCreateTask),
                    TagsFieldItem.viewClickBinder(
                        {
                            // Both tag callbacks pass the property id, the constant -1L and the
                            // current selected ids; they differ only in using EntityIdList or
                            // SelectableIdList.
                            navigate(
                                EntityIdList(
                                    it.property.toPropertyId(),
                                    -1L,
                                    it.selectedIds.value,
                                ),
                                rootRouter,
                            )
                        },
                        {
                            navigate(
                                SelectableIdList(
                                    it.property.toPropertyId(),
                                    -1L,
                                    it.selectedIds.value,
                                ),
                                rootRouter,
                            )
                        }
                    )
                )
            )
            recyclerView.adapter = compositeAdapter

            // fireLoading is true only when the adapter is empty and the new list is not; for
            // example, 0 rows then 5 attaches the listener, while 5 rows then 6 does not. It fires
            // again only if the list is emptied and refilled.
            observe(viewModel.fieldItems) { items ->
                val fireLoading = adapter.itemCount == 0 && items.isNotEmpty()
                // Items that are not DecoratedItem are dropped before they reach the adapter.
                adapter.setItems(items.filterIsInstance<DecoratedItem<*>>())
                if (fireLoading) {
                    val recycler = this.view
                    recycler.attachScrollListener()
                }
            }

            observe(viewModel.actionMarkers) { action ->
                if (action is ResetAction) {
                    view.scrollToPosition(0)
                }
            }
        }

        // A second, separate collection of actionMarkers, bound to mainScope rather than to the
        // recycler binding, passes each action to handleAction.
        viewModel.actionMarkers.launchIn(mainScope) { handleAction(it) }
    }

    private fun submitCurrentUsers(currentUsers: List<User>) {
        // The linked discussion's id is passed to the user picker only when the link is an
        // AttachTaskResult.Discussion; any other value, including null, passes null.
        val relationEntity = viewModel.linkedDiscussion
        val selectedIds = currentUsers.map { it.id }

        val parameters: SelectionParameters.CreateTask = when (relationEntity) {
            is AttachTaskResult.Discussion -> SelectionParameters.CreateTask(selectedIds, relationEntity.id)
            else -> SelectionParameters.CreateTask(selectedIds, null)
        }

        // The picker is pushed on the root router first, and then the view model is told to wait
        // for its result.
        rootRouter.pushController(SelectUsersScreen(parameters))
        viewModel.awaitUsersSelection()
    }

    private fun openDiscussionChat() {
        // Here the wait is registered before the chat selector is pushed, the reverse of the order
        // in submitCurrentUsers.
        viewModel.awaitLinkToDiscussion()
        rootRouter.pushController(SubTypeChatSelector(SubTypeChat.DISCUSSION))
    }

    private fun showCreateMenu(context: Context) {
        val menu = mutableListOf<Pair<Int, () -> Unit>>()
        menu.add(Strings.linkDiscussion to { openDiscussionChat() })

        // A single option opens its chat directly, without a picker.
        if (menu.size == 1) {
            viewModel.awaitLinkToDiscussion()
            rootRouter.pushController(SubTypeChatSelector(SubTypeChat.DISCUSSION))
            return
        }

        val titles = menu.map { context.getString(it.first) }.toTypedArray()
        MaterialAlertDialogBuilder(context, Styles.alertDialog)
            .setTitle(Strings.linkTitle)
            .setItems(titles) { dialog, which ->
                menu[which].second()
                dialog.dismiss()
            }
            .show()
    }

    // Once the first row is laid out, hands it to its holder a single time.
    private fun RecyclerView.attachScrollListener() {
        val listener = object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // Each child attach checks the holder at adapter position 0, whichever child was
                // attached.
                val holder = findViewHolderForAdapterPosition(0)
                if (holder is Releasable) {
                    // The listener is removed only when the holder is a Releasable. Until
                    // then it stays and runs its check on every child attach.
                    removeOnChildAttachStateChangeListener(this)
                    holder.release()
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        }
        addOnChildAttachStateChangeListener(listener)
    }

    override fun handleAction(action: UiAction) {
        // Actions that are not an ActionMarker are ignored.
        if (action is ActionMarker) {
            dispatchAction(action)
        }
    }
}
