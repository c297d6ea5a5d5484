/*
 * Renders a tag-valued property as a list row. The selected tag ids are kept in a state flow, and
 * the first five of them are loaded into a second state flow of tags. A TagsUpdateEvent for the
 * same property either replaces the ids or applies attached, detached and deleted ids to them. The
 * holder redraws its chips each time the tags flow emits and adds a "+N" label for any ids beyond
 * five. The shared event hook sends throttled row and action-button clicks to callbacks supplied
 * by the caller, and chip clicks are forwarded to the row click.
 */
package co.quateto.fields.properties.item

import android.content.Context
import android.content.res.ColorStateList
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import bindings.bindEnabled
import app.ui.extensions.createChip
import co.quateto.core.model.TagsUpdateEvent
import co.quateto.fields.properties.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.model.properties.Property
import com.belbero.model.tag.Tag
import com.belbero.model.tag.TagPropertyId
import com.belbero.ui.views.OutlineLayout
import coroutines.launchIn
import app.phone.collectFirst
import app.phone.dpToPxInt
import fielditem.TagsSelectionAware
import fields.Listable
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import app.results.ScreenResults
import ui.view.resolveColorStateList

class TagsFieldItem(
    override val property: Property,
    override val enabled: Flow<Boolean>,
    getTags: suspend (List<Long>) -> List<Tag>,
    initialIds: List<Long>,
    parentJob: Job,
    private val actionIconRes: Int = R.drawable.ic_tags_action,
) : DecoratedItem<TagsFieldItem.Holder>(), TagsSelectionAware<List<Tag>>, Listable<List<Tag>> {

    companion object {
        /**
         * The hook binds only to views whose holder class is exactly Holder. Each call to
         * attachEvent gets its own timestamps, so each holder is throttled on its own.
         */
        fun viewClickBinder(
            showTags: (TagsFieldItem) -> Unit,
            addTags: (TagsFieldItem) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                if (viewHolder.javaClass == Holder::class.java) viewHolder.itemView else null

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                val holder = viewHolder as Holder

                // Clicks within 300 ms of the last handled one are ignored
                var lastItemClickTime = 0L
                holder.itemView.setOnClickListener {
                    val currentTime = SystemClock.elapsedRealtime()
                    // A click is handled only when more than 300 ms have passed since the last
                    // handled one. For example, with a last click at 1000 ms, a click at 1250 is
                    // ignored and a click at 1301 is handled.
                    if (lastItemClickTime + 300L < currentTime) {
                        lastItemClickTime = currentTime
                        // The timestamp is already updated at this point. If the holder has no
                        // TagsFieldItem at its position, the click is still used up but nothing
                        // happens.
                        val item = FastAdapter.getHolderAdapterItem<TagsFieldItem>(holder)
                        if (item != null) {
                            showTags(item)
                        }
                    }
                }

                // This timestamp is separate from the row's, so the row and the action button are
                // throttled independently.
                var lastActionClickTime = 0L
                holder.actionButton.setOnClickListener {
                    val currentTime = SystemClock.elapsedRealtime()
                    if (lastActionClickTime + 300L < currentTime) {
                        lastActionClickTime = currentTime
                        val item = FastAdapter.getHolderAdapterItem<TagsFieldItem>(holder)
                        if (item != null) {
                            addTags(item)
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds the full selection, which may be longer than five. It drives both the loaded tags and
     * the "+N" count.
     */
    val selectedIds: MutableStateFlow<List<Long>> = MutableStateFlow(initialIds)

    /**
     * The scope is a child of parentJob, so cancelling the parent stops the tag loading and the
     * results collection.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job(parentJob))

    // Only the first five selected tags are loaded and shown as chips
    @JvmField
    val tags: StateFlow<List<Tag>> = selectedIds
        .map { ids -> getTags(ids.take(5)) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /**
     * Through receiveAsFlow, each value sent on this channel reaches only one collector of
     * valueFlow.
     */
    override val events: Channel<List<Tag>> = Channel()
    override val valueFlow = events.receiveAsFlow()

    /**
     * Returns only the loaded tags, so at most five, even when more ids are selected.
     */
    override fun selectedValue(): List<Tag> = tags.value

    override val type: Int = R.id.item_tags_field

    override val layoutRes: Int = R.layout.item_tags_field

    override fun createViewHolder(v: View): Holder = Holder(v)

    /**
     * Returns all selected ids, without the five-item cap.
     */
    override fun getTagIds(): List<Long> = selectedIds.value

    init {
        // Collects for as long as the scope is alive. Events for other properties are ignored.
        ScreenResults.results.launchIn(scope) { event ->
            if (event is TagsUpdateEvent) {
                if (event.propertyId == TagPropertyId.fromProperty(property)) {
                    val currentTags = event.selected
                    // A non-null selected list is a full replacement. Otherwise the change is
                    // applied as a difference.
                    if (currentTags != null) {
                        selectedIds.value = currentTags.map { it.id }
                    } else {
                        val attachedIds = event.attached.map { it.id }
                        val detachedIds = event.detached.map { it.id }
                        val deletedIds = event.deleted
                        // Kotlin's list minus removes every occurrence, so detached and deleted
                        // ids win over attached ones. For example, selected [1,2], attached [2,3],
                        // detached [1] and deleted [4] give [1,2,2,3], then [2,2,3], and after
                        // distinct [2,3].
                        val newIds = selectedIds.value + attachedIds - detachedIds - deletedIds

                        selectedIds.value = newIds.distinct()
                    }
                }
            }
        }
    }

    class Holder(view: View) : CoroutineViewHolder<TagsFieldItem>(view) {

        /**
         * The root view must be an OutlineLayout, otherwise this cast throws.
         */
        private val outline: OutlineLayout = view as OutlineLayout
        private val chipGroup: ChipGroup = view.findViewById<ChipGroup>(R.id.chip_group)!!
        private val placeholderView: TextView = view.findViewById<TextView>(R.id.placeholder)!!
        val actionButton: MaterialButton = view.findViewById<MaterialButton>(R.id.action_button)!!

        /**
         * The view is built with the chip group's context. The context parameter is used only to
         * resolve the text color.
         */
        private fun createCountView(context: Context, amount: Int): TextView {
            return TextView(chipGroup.context).apply {
                text = "+$amount"
                gravity = Gravity.CENTER
                TextViewCompat.setTextAppearance(
                    this,
                    R.style.TagsCountTextAppearance
                )
                setTextColor(ContextCompat.getColor(context, R.color.tags_count_text))
                layoutParams = ChipGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    28.dpToPxInt()
                )
            }
        }

        /**
         * The enabled state is applied to both the row and the action button. Chips are rebuilt on
         * every emission of tags.
         */
        override fun bindFlows(item: TagsFieldItem) {
            bindView(itemView) { bindEnabled(item.enabled) }
            bindView(actionButton) { bindEnabled(item.enabled) }
            item.tags.collectSafely("tags") { tags ->
                placeholderView.isGone = tags.isNotEmpty()
                chipGroup.isVisible = tags.isNotEmpty()

                outline.updateHintVisibility(tags.isNotEmpty())

                // Old chips are cleared first so a new emission does not add duplicates.
                chipGroup.removeAllViews()
                for (tag in tags) {
                    val chip = createChip(chipGroup, tag.id, tag.name, null)
                    chip.chipBackgroundColor = ColorStateList.valueOf(tag.color(chip.context))
                    chip.setTextColor(ContextCompat.getColor(itemView.context, R.color.tag_chip_text))
                    // Each chip gets its own throttled listener that performs the row click, which
                    // leads to the same showTags callback.
                    chip.setOnClickListener(ThrottledChipClickListener(
                        holder = this,
                        clickInterval = 300L,
                    ))

                    chipGroup.addView(chip)
                }

                // Tags beyond the five shown chips are summarised as "+N"
                val selectedIds = item.selectedIds.collectFirst()
                if (selectedIds.size > 5) {
                    chipGroup.addView(createCountView(chipGroup.context, selectedIds.size - 5))
                }
            }
        }

        /**
         * Sets static text and the icon from the item on every bind, separately from the flow
         * bindings.
         */
        override fun bind(item: TagsFieldItem, payloads: List<Any>) {
            placeholderView.text = item.property.name

            outline.setHint(item.property.name)
            actionButton.setIconResource(item.actionIconRes)
            actionButton.setIconTint(R.color.tags_action_icon.resolveColorStateList(itemView.context))
        }

        private class ThrottledChipClickListener(
            private val holder: Holder,
            private val clickInterval: Long,
            private val updateOnIgnored: Boolean = false,
        ) : View.OnClickListener {
            private var lastClickTime = 0L

            /**
             * Ignored clicks leave the timestamp unchanged unless updateOnIgnored is true. In that
             * case every click, handled or not, restarts the interval.
             */
            override fun onClick(view: View) {
                val currentTime = SystemClock.elapsedRealtime()

                if (lastClickTime + clickInterval < currentTime) {
                    lastClickTime = currentTime

                    // The row click is forwarded only while the row is enabled, so chips of a
                    // disabled field do not open the selection.
                    if (holder.itemView.isEnabled) {
                        holder.itemView.performClick()
                    }
                }

                if (updateOnIgnored) {
                    lastClickTime = currentTime
                }
            }
        }
    }

    /**
     * The body is empty, and showError forwards to this method, so neither messages nor errors are
     * shown by this item.
     */
    override fun onMessage(message: String) {

    }

    override fun showError(message: String) = onMessage(message)
}
