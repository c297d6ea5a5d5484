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
import app.adapters.ItemAdapter
import app.alerts.AlertBuilder
import app.binding.bindOnClick
import app.binding.bindText
import app.chat.model2.EntityIdList
import app.chat.model2.SelectableIdList
import app.chat.subtype.SubTypeChatSelector
import app.colors.resolveColor
import app.composite.CompositeAdapter
import app.dialogs.LoadingDialog
import app.flows.collectIn
import app.holders.ResettableHolder
import app.keyboard.hideKeyboard
import app.links.AttachTaskResult
import app.listcontroller.DecoratedItem
import app.navigation.BindableScreen
import app.navigation.pushController
import app.navigation.screenViewModel
import app.phone.isAtLeastTiramisu
import app.resources.Dimens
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
import org.koin.core.parameter.parametersOf
import select.users.SelectUsersScreen

class TaskCreateScreen(private val args: TaskCreateArgs) : BindableScreen(
    Bundle().apply { putParcelable("TASK_ARGS", args) },
) {

    // Restores the screen from the bundle built by the primary constructor, so both must use the
    // "TASK_ARGS" key. A missing entry throws instead of yielding null args.
    constructor(bundle: Bundle) : this(
        (if (isAtLeastTiramisu()) {
            bundle.getParcelable("TASK_ARGS", TaskCreateArgs::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<TaskCreateArgs>("TASK_ARGS")
        }) ?: error("No parcelable in the bundle with key TASK_ARGS")
    )

    private val viewModel by screenViewModel<TaskCreateViewModel> { parametersOf(args) }

    private fun launchCreateTask(context: Context, item: MaterialButtonItem) =
        mainScope.launch {
            // The button is disabled before the loading dialog opens so repeat taps cannot start a
            // second createTask. Nothing here enables it again.
            item.enabledFlow.value = false
            view?.hideKeyboard()
            LoadingDialog.withLoading(context) {
                viewModel.createTask()
            }
        }

    override fun createBinding() = bindLayout(Layouts.TASK_CREATE) {
        bind<Toolbar>(Ids.toolbar) {
            view.applyInsetter {
                type(statusBars = true) {
                    padding(vertical = true)
                }
            }

            bindOnClick {
                router.pop(this@TaskCreateScreen)
            }
            // The toolbar text follows selectedChat only when isNew is false. New tasks keep the
            // layout's own title.
            if (!viewModel.isNew) {
                bindText(viewModel.selectedChat.map { it?.title })
            }
        }

        bind<RecyclerView>(Ids.recycler) {
            view.applyInsetter {
                type(ime = true, navigationBars = true) {
                    padding()
                }
            }
            val recyclerView = view
            val layoutManager = LinearLayoutManager(recyclerView.context)
            // With no item animator, list updates apply without change animations.
            recyclerView.itemAnimator = null
            recyclerView.layoutManager = layoutManager
            recyclerView.addItemDecoration(DecoratedItem.createItemDecoration())
            DecoratedItem.setDividerColor(recyclerView.context.resolveColor(Dimens.DIVIDER))

            val adapter = ItemAdapter<DecoratedItem<*>>()
            val compositeAdapter = CompositeAdapter<DecoratedItem<*>>()
            compositeAdapter.addAdapter(0, adapter)
            compositeAdapter.addEventHooks(
                listOf(
                    TaskLinkFieldItem.create(
                        { showCreateMenu(this@bindLayout.context) },
                        { viewModel.detachLinkedEntity() },
                    ),
                    TaskPerformersItem.create(::submitCurrentUsers),
                    MaterialButtonItem.create(::launchCreateTask),
                    TagsFieldItem.create(
                        {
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

            observe(viewModel.fieldItems) { items ->
                val fireLoading = adapter.itemCount == 0 && items.isNotEmpty()
                adapter.setItems(items)
                if (fireLoading) {
                    val recycler = this.view
                    recycler.attachScrollListener()
                }
            }

            observe(viewModel.messages) { action ->
                if (action is ResetAction) {
                    // A ResetAction returns the list to its first row.
                    view.scrollToPosition(0)
                }
            }
        }

        // Messages also go to handleAction, separately from the recycler's own observer above.
        viewModel.messages.collectIn("actions", mainScope) { handleAction(it) }
    }

    private fun submitCurrentUsers(currentUsers: List<User>) {
        val relationEntity = viewModel.linkedDiscussion
        val selectedIds = currentUsers.map { it.id }

        // The discussion id is passed only when the linked discussion is Attached; any other state
        // sends null.
        val parameters: SelectionParameters.CreateTask = when (relationEntity) {
            is AttachTaskResult.Attached -> SelectionParameters.CreateTask(selectedIds, relationEntity.id)
            else -> SelectionParameters.CreateTask(selectedIds, null)
        }

        rootRouter.pushController(SelectUsersScreen(parameters))
        viewModel.shouldHideKeyboard()
    }

    private fun openDiscussionChat() {
        viewModel.awaitLinkToDiscussion()
        rootRouter.pushController(SubTypeChatSelector(SubTypeChat.DISCUSSION))
    }

    private fun showCreateMenu(context: Context) {
        val menu = mutableListOf<Pair<Int, () -> Unit>>()
        menu.add(Strings.linkDiscussion to { openDiscussionChat() })

        // A single option opens its chat directly, without a picker.
        if (menu.size == 1) {
            // These two steps repeat openDiscussionChat and must stay in step with it.
            viewModel.awaitLinkToDiscussion()
            rootRouter.pushController(SubTypeChatSelector(SubTypeChat.DISCUSSION))
            return
        }

        // Titles keep the menu's order, so the dialog's `which` indexes straight into menu.
        val titles = menu.map { context.getString(it.first) }.toTypedArray()
        AlertBuilder(context, Styles.alertDialog)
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
                val holder = e0(0)
                if (holder is ResettableHolder) {
                    // The listener is removed only when the holder is a ResettableHolder. Until
                    // then it stays and runs its check on every child attach.
                    removeOnChildAttachStateChangeListener(this)
                    holder.reset()
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {
            }
        }
        addOnChildAttachStateChangeListener(listener)
    }

    override fun handleAction(action: UiAction) {
        // Only actions that are ActionMarker are dispatched; every other action is ignored here.
        if (action is ActionMarker) {
            dispatchAction(action)
        }
    }
}
