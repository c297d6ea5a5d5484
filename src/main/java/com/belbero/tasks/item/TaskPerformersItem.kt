/*
 * Shows a task's performers as chips and refreshes them from a users screen result. ClickAdapter
 * handles taps on the row and on its action button: it passes the current users to a callback,
 * then calls waitForUsers. That coroutine awaits ScreenResults.getUsersResult, keeps only
 * SelectableUser.User entries, stores them in users and sends them on events, which backs
 * valueFlow. Holder collects users to rebuild the chips and binds the enabled flow to the row.
 */
package com.belbero.tasks.item

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import bindings.bindEnabled
import app.ui.extensions.createChip
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import app.tasks.Icons
import app.tasks.Ids
import app.tasks.Layouts
import app.tasks.Strings
import app.results.ScreenResults
import user.results.getUsersResult

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.belbero.model.properties.Property
import com.belbero.model.user.User
import com.belbero.model.user.select.SelectableUser
import com.belbero.ui.views.OutlineLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TaskPerformersItem(
    override val property: Property,
    initialUsers: List<User>,
    val enabled: Flow<Boolean>,
    parentJob: Job
): DecoratedItem<TaskPerformersItem.Holder>(),
    Listable<List<User>> {
    companion object {
        /**
         * Register the returned hook with the FastAdapter so that taps on Holder rows reach
         * onClick.
         */
        fun createClickAdapter(
            onClick: (List<User>) -> Unit
        ): CustomEventHook<DecoratedItem<*>> =
            ClickAdapter(onClick)
    }

    private class ClickAdapter(
        private val onItemClick: (List<User>) -> Unit
    ): CustomEventHook<DecoratedItem<*>>() {
        override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
            // Compares the exact class, so subclasses of Holder get no hook; returning null
            // attaches nothing.
            return if (viewHolder.javaClass == Holder::class.java)
                (viewHolder as Holder).itemView
            else null
        }

        override fun attachEvent(
            view: View,
            viewHolder: RecyclerView.ViewHolder
        ) {
            val proxy = viewHolder as Holder
            // Clicks within 300 ms of the last handled click are ignored.
            val restartOnEveryClick = false

            // Each listener keeps its own timestamp, so the row and the action button are
            // throttled separately.
            var lastItemViewClick = 0L
            proxy.itemView.setOnClickListener {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                if (lastItemViewClick + 300L < elapsedRealtime) {
                    lastItemViewClick = elapsedRealtime
                    // Looks the item up at click time because holders are recycled; a missing item
                    // skips the callback.
                    val options = FastAdapter.getHolderAdapterItem<DecoratedItem<*>>(proxy) as TaskPerformersItem?
                    if (options != null) {
                        // The callback receives the users from before the new result, and each
                        // handled tap launches another waitForUsers coroutine.
                        onItemClick(options.users.value)
                        options.waitForUsers()
                    }
                }
                if (restartOnEveryClick) {
                    lastItemViewClick = elapsedRealtime
                }
            }

            var lastActionButtonClick = 0L
            proxy.actionButton.setOnClickListener {
                val elapsedRealtime = SystemClock.elapsedRealtime()
                if (lastActionButtonClick + 300L < elapsedRealtime) {
                    lastActionButtonClick = elapsedRealtime
                    val options = FastAdapter.getHolderAdapterItem<DecoratedItem<*>>(proxy) as TaskPerformersItem?
                    if (options != null) {
                        onItemClick(options.users.value)
                        options.waitForUsers()
                    }
                }
                if (restartOnEveryClick) {
                    lastActionButtonClick = elapsedRealtime
                }
            }
        }
    }

    /**
     * Replaced as a whole list by waitForUsers; Holder redraws every chip on each new value.
     */
    val users: MutableStateFlow<List<User>> = MutableStateFlow(initialUsers)

    /**
     * Cancelling parentJob cancels pending waits; the SupervisorJob keeps one failed wait from
     * cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob(parentJob))

    override val type: Int = Ids.taskPerformersItem
    override val layoutRes: Int = Layouts.itemTaskPerformers
    /**
     * A rendezvous channel: send suspends until a collector of valueFlow receives, and each list
     * reaches only one collector.
     */
    val events: Channel<List<User>> =
        Channel()
    override val valueFlow = events.receiveAsFlow()
    override fun createViewHolder(v: View): Holder = Holder(v)

    override fun showError(message: String) {}

    override fun selectedValue(): List<User> = users.value

    /**
     * Entries that are not SelectableUser.User are dropped, so a result containing none of them
     * clears the chips.
     */
    private fun waitForUsers(): Job = scope.launch {
        val users: List<User> =
            ScreenResults.getUsersResult()
                .filterIsInstance<SelectableUser.User>()
                .map { it.user }

        // Set before send, so selectedValue already returns the new list while send is still
        // suspended.
        this@TaskPerformersItem.users.value = users
        events.send(users)
    }

    class Holder(view: View): CoroutineViewHolder<TaskPerformersItem>(view) {
        val outlineLayout: OutlineLayout = view as OutlineLayout
        val container: ChipGroup = view.findViewById<ChipGroup>(Ids.container)!!
        val placeholder: TextView = view.findViewById<TextView>(Ids.placeholder)!!
        val actionButton: MaterialButton = view.findViewById<MaterialButton>(Ids.actionButton)!!

        override fun bindFlows(item: TaskPerformersItem) {
            bind(itemView) {
                bindEnabled(item.enabled)
            }

            collectSafely(item.users, "users") { users ->
                placeholder.visibility = if (users.isNotEmpty()) View.GONE else View.VISIBLE
                container.visibility = if (users.isNotEmpty()) View.VISIBLE else View.GONE

                outlineLayout.updateHintVisibility(users.isNotEmpty())

                // All chips are removed before re-adding, so the group always mirrors the latest
                // list exactly.
                container.removeAllViews()
                users.forEach { user ->
                    container.addView(
                        createChip(
                            container,
                            user.id,
                            user.shortName(),
                            user.thumbCircleAvatarImage()
                        )
                    )
                }
            }
        }

        override fun bindPayloadable(item: TaskPerformersItem, payloads: List<Any>) {
            // Icon and hint are fixed values; the payloads are not read.
            outlineLayout.setIcon(Icons.taskPerformers)
            outlineLayout.setHint(Strings.taskPerformers)
        }
    }
}
