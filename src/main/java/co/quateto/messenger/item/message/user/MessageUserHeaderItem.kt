/*
 * Renders the header row of a user's message in a FastAdapter list: avatar, name, role badge, send
 * status and time. The item compares itself with another header item and returns a bitmask
 * payload. The Holder's partialBind turns that mask into which views to reset and rebind.
 * bindFlows subscribes to the user task's flows under named jobs, so a later bind can cancel a
 * subscription before writing static content. The companion builds an event hook that sends
 * debounced avatar and name clicks to a callback with the bound message, and onUnbind clears every
 * view so a recycled holder starts blank.
 */
package co.quateto.messenger.item.message.user

import app.chat.items.HeaderItem
import com.mikepenz.fastadapter.FastAdapter.Companion.getHolderAdapterItem
import app.chat.interaction.HeaderDimens
import app.chat.interaction.HeaderLayouts
import app.chat.interaction.MessageColors
import app.chat.interaction.MessageStatusDrawables
import app.chat.interaction.ScheduleStrings
import app.chat.interaction.UserHeaderIds
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.addFlagIf
import app.chat.tasks.applyTopMarginDp
import app.chat.tasks.hasFlag
import app.image.ImageLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.phone.formatDate
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import ui.view.resolveColor
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.quateto.messenger.view.MessageStatusView
import com.belbero.images.view.AvatarImageView
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.model.user.Role
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * Two items are equal when they share the same task and flags, whatever their decorations.
 * withFlags builds a copy that keeps the task and decorations and changes only the flags.
 */
class MessageUserHeaderItem(
    val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations = Decorations(),
) : DecoratedItem<MessageUserHeaderItem.Holder>(), FlaggedTask, Decorated, HeaderItem {

    override val task: MessageTask get() = messageTask

    companion object {
        /**
         * The returned hook must be registered on the adapter. It calls onUserClick with the
         * message of whichever header item the clicked holder shows at that moment.
         */
        fun createClickBinder(
            onUserClick: (Message) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> {
            val clickableView = object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The class must match exactly, so a subclass of Holder gets no listeners.
                    // Returning null makes the hook skip every other holder type.
                    return when (viewHolder.javaClass) {
                        Holder::class.java -> viewHolder.itemView
                        else -> null
                    }
                }

                override fun attachEvent(
                    view: View,
                    viewHolder: RecyclerView.ViewHolder
                ) {
                    // The cast depends on onBind returning a view only for Holder instances.
                    viewHolder as Holder
                    viewHolder.avatar.setOnClickListener(object : View.OnClickListener {
                        // Each listener keeps its own timestamp, so avatar and name clicks are
                        // debounced separately.
                        private var lastClickElapsed = 0L
                        override fun onClick(view: View?) {
                            val clickElapsed = SystemClock.elapsedRealtime()
                            // A click counts only if more than 300 ms have passed since the last
                            // accepted one. For example, with the last click accepted at 1000, a
                            // click at 1250 is dropped and one at 1301 goes through.
                            if (lastClickElapsed + 300 < clickElapsed) {
                                lastClickElapsed = clickElapsed
                                // The item is looked up when the click happens, so a holder
                                // rebound to another message reports that message. If no item is
                                // attached, nothing is sent.
                                getHolderAdapterItem<MessageUserHeaderItem>(viewHolder)?.let { item ->
                                    item.messageTask.message.let(onUserClick)
                                }
                            }
                            if (false) lastClickElapsed = clickElapsed
                        }
                    })
                    // The name uses the same 300 ms debounce as the avatar, with its own
                    // timestamp.
                    viewHolder.ownerName.setOnClickListener(object : View.OnClickListener {
                        private var lastClickElapsed = 0L
                        override fun onClick(view: View?) {
                            val clickElapsed = SystemClock.elapsedRealtime()
                            if (lastClickElapsed + 300 < clickElapsed) {
                                lastClickElapsed = clickElapsed
                                getHolderAdapterItem<MessageUserHeaderItem>(viewHolder)?.let { item ->
                                    item.messageTask.message.let(onUserClick)
                                }
                            }
                            if (false) lastClickElapsed = clickElapsed
                        }
                    })
                }
            }
            return clickableView
        }
    }

    private val viewType = UserHeaderIds.headerType
    private val layoutId = HeaderLayouts.userHeader

    override val layoutRes
        get() = layoutId

    /**
     * The id comes only from the task's uuid plus a fixed tag, so the same message keeps the same
     * id across list updates.
     */
    override fun generateId(): Long {
        return hashCodeLong("user_header", messageTask.uuid)
    }

    /**
     * Bit 2 means the task changed, so all flows are rebound. Bit 4 means the flags changed, so
     * the time, status and margin are refreshed. Bit 8 means the user or avatar URL changed, so
     * the avatar is blanked. Bit 16 means the user changed, so the name shows a placeholder. For
     * example, same task and user with new flags gives 4, and any item of another class gives 0.
     */
    override fun getChangePayload(other: DecoratedItem<*>): FlagsHolder {
        return when (other) {
            is MessageUserHeaderItem -> {
                var flags = 0
                flags = flags.addFlagIf(other.messageTask != messageTask, 2)
                flags = flags.addFlagIf(other.flags != this.flags, 4)
                // Bit 8 is set when either the user or the avatar URL differs, so a new avatar URL
                // alone also resets the image.
                flags = flags.addFlagIf(other.messageTask.userTask.userId != messageTask.userTask.userId || other.messageTask.message.displayAvatarUrl != messageTask.message.displayAvatarUrl, 8)
                flags = flags.addFlagIf(other.messageTask.userTask.userId != messageTask.userTask.userId, 16)
                FlagsHolder(flags)
            }
            else -> FlagsHolder(0)
        }
    }

    override fun createViewHolder(v: View): Holder {
        return Holder(v)
    }

    override fun equals(other: Any?): Boolean {
        return when {
            other === this -> true
            other is MessageUserHeaderItem -> other.messageTask == this.messageTask && other.flags == this.flags
            else -> false
        }
    }

    override fun withFlags(newFlags: Int): MessageUserHeaderItem {
        return MessageUserHeaderItem(messageTask, newFlags, decorations)
    }

    override val type: Int get() {
        return viewType
    }

    override fun hashCode(): Int {
        // The hash uses only the message, while equals also compares the task and flags.
        return hashCodeOf(messageTask.message)
    }

    /**
     * Returns the gap between the wide and narrow spacing dimensions, converted from pixels to dp.
     * For example, 24 px minus 8 px at density 2 gives 8 dp.
     */
    override fun getSpacingDp(context: Context): Float {
        return context.resources
            .getDimensionPixelSize(HeaderDimens.spacingWide).toFloat().minus(
                context.resources
                    .getDimensionPixelSize(HeaderDimens.spacingNarrow)
            ) / context.resources.displayMetrics.density
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class Holder(view: View) : CoroutineViewHolder<MessageUserHeaderItem>(view) {

        private val context = view.context

        val avatar = view.requireViewById<AvatarImageView>(UserHeaderIds.avatarId)
        val ownerName = view.requireViewById<TextView>(UserHeaderIds.ownerNameId)
        private val status = view.requireViewById<MessageStatusView>(UserHeaderIds.statusId)
        private val timestamp = view.requireViewById<TextView>(UserHeaderIds.timestampId)
        private val specialRole = view.requireViewById<TextView>(UserHeaderIds.specialRoleId)

        /**
         * Saves the layout's own text colors so the name can be restored after the muted color
         * used for deleted users and placeholders.
         */
        private val defaultTextColors = ownerName.textColors

        /**
         * Each subscription is stored in jobs under a key. A branch that switches to static
         * content cancels its key first, so a late emission from the flow cannot overwrite the
         * static text or image.
         */
        override fun bindFlows(item: MessageUserHeaderItem) {
            val message = item.messageTask.message
            // A deleted message shows a fixed avatar and name, hides the role and time, cancels
            // all four subscriptions and returns before anything else is bound.
            if (message.deletedAt != null) {
                avatar.setImageResource(MessageStatusDrawables.deletedUserAvatar)
                avatar.online = false
                ownerName.setTextColor(resolveColor(MessageColors.mutedText, itemView.context))
                ownerName.text = itemView.context.getString(ScheduleStrings.deletedUserName)
                ownerName.background = null
                specialRole.isVisible = false
                timestamp.text = null
                jobs["user_name"]?.cancel()
                jobs["user_avatar"]?.cancel()
                jobs["user_role"]?.cancel()
                jobs["online"]?.cancel()
                return
            }
            // A name set on the message itself takes priority over the user's live name, so the
            // user-name flow is cancelled.
            if (message.hasCustomName()) {
                jobs["user_name"]?.cancel()
                ownerName.background = null
                ownerName.setTextColor(defaultTextColors)
                ownerName.text = message.displayName
            } else {
                item.messageTask.userTask.collectSafely("user_name") { user ->
                    ownerName.background = null
                    ownerName.setTextColor(defaultTextColors)
                    ownerName.text = user.nameWithStatus()
                }
            }
            // Integrated messages always show the integrated label. For other kinds, the badge is
            // visible only while the user's role is GUEST.
            if (message.kind == MessageKind.INTEGRATED) {
                jobs["user_role"]?.cancel()
                specialRole.text = context.getString(ScheduleStrings.integratedLabel)
                specialRole.isVisible = true
            } else {
                item.messageTask.userTask.collectSafely("user_role") { user ->
                    specialRole.isVisible = user.companyRole == Role.GUEST
                    if (user.companyRole == Role.GUEST) {
                        specialRole.text = context.getString(ScheduleStrings.guestRole)
                    }
                }
            }
            // The online indicator is subscribed only for messages of kind USER.
            if (message.kind == MessageKind.USER) {
                item.messageTask.userTask.onlineTask.collectSafely("online") { isOnline ->
                    avatar.online = isOnline
                }
            }
            // Without a custom avatar, the user's own circular thumbnail is used. With one, the
            // message's avatar URL is shown and the user's letters and color serve as its
            // fallback.
            item.messageTask.userTask.collectSafely("user_avatar") { user ->
                val avatarImage = if (!message.hasCustomAvatar()) {
                    user.thumbCircleAvatarImage()
                } else {
                    AvatarImage(
                        message.displayAvatarUrl,
                        user.avatarLetters,
                        user.avatarColor,
                        MessageStatusDrawables.placeholderAvatar
                    )
                }
                ImageLoader.display(avatarImage, avatar)
            }
        }

        override fun partialBind(item: MessageUserHeaderItem, payloads: List<Any>) {
            // An empty payload list means a full bind: flags 2, 4, 8 and 16 together
            val payload = when {
                // Payloads that are not FlagsHolder are ignored, and the remaining masks are
                // combined with OR.
                payloads.isEmpty() -> 30
                else -> payloads
                    .filterIsInstance<FlagsHolder>()
                    .fold(0) { acc, part -> acc.addFlag(part.flags) }
            }
            // The resets for bits 16 and 8 run before bit 2 calls bindFlows. New flow data then
            // replaces the placeholders instead of the placeholders wiping out fresh data.
            if (payload.hasFlag(16)) {
                ownerName.background = context.getDrawable(MessageStatusDrawables.nameBackground)
                ownerName.text = null
                ownerName.setTextColor(resolveColor(MessageColors.mutedText, itemView.context))
            }
            if (payload.hasFlag(8)) {
                avatar.setImageResource(MessageStatusDrawables.blankAvatar)
            }
            if (payload.hasFlag(2)) {
                bindFlows(item)
            }
            if (payload.hasFlag(4)) {
                // Item flag 4096 switches from the plain time to the formatted date
                val time = when {
                    item.flags.hasFlag(4096) -> item.messageTask.message.createdAt.formatDate(itemView.context)
                    else -> item.messageTask.message.createdAt.toString("HH:mm")
                }
                timestamp.text = time
                // The status view and the avatar's top margin (0 or 8 dp, chosen from the item
                // flags) are updated together with the time, because all three depend on the item
                // flags.
                status.updateStatus(item.flags)
                avatar.applyTopMarginDp(item.flags, 0f, 8f)
            }
        }

        /**
         * Image loading for the avatar is disposed and every field is reset, so a recycled holder
         * shows nothing from its previous message.
         */
        override fun onUnbind(item: MessageUserHeaderItem) {
            super.onUnbind(item)
            ownerName.text = null
            ownerName.background = null
            ownerName.setTextColor(defaultTextColors)
            ImageLoader.disposeView(avatar)
            avatar.online = false
            avatar.setImageDrawable(null)
            specialRole.isVisible = false
            timestamp.text = null
        }
    }

}
