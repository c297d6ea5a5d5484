/*
 * Shows one user as a list row with avatar, name, guest badge, chat role label, invite button and
 * a live online indicator. Each item keeps its user data and an online flow taken from the
 * provider. Equality and change payloads tell the adapter which fields changed, and the Holder
 * rebinds only those parts, then subscribes to the online flow again. The companion builds an
 * event hook that sends row clicks, long presses and invite taps to callbacks, and assembles a
 * headed list of these rows with shadows and a rounded last row.
 */
package co.quateto.items.common.user

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.image.ImageLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeOf
import co.quateto.items.common.HeaderItem
import com.google.android.material.button.MaterialButton
import com.belbero.images.view.AvatarImageView
import com.belbero.model.chat.ChatRole
import com.belbero.model.user.Role
import com.belbero.model.user.User
import com.belbero.socket.OnlineProvider
import quateto.items.compose.UserItemColors
import quateto.items.compose.UserItemIds
import quateto.items.compose.UserItemLayouts
import quateto.items.compose.UserItemStrings
import ui.view.setTextColorRes

class UserItem(
    val user: User,
    private val subtitleMode: SubtitleMode,
    private val chatRole: ChatRole?,
    private val hasActions: Boolean,
    onlineProvider: OnlineProvider,
    override var decorations: Decorations = Decorations(divider = true, dividerLeftOffsetDp = 72f)
) : DecoratedItem<UserItem.Holder>(), Decorated {

    /**
     * Obtained once when the item is built, so every bind of this item collects the same flow.
     */
    private val onlineFlow = onlineProvider.online(user.id)

    override val layoutRes = UserItemLayouts.item
    override val type = UserItemIds.type

    /**
     * The subtitle mode and decorations are not compared here, so two items differing only in
     * those count as equal unless isContentSame says otherwise.
     */
    override fun equals(other: Any?): Boolean {
        return other === this
                || other is UserItem
                && other.user == user
                && other.chatRole == chatRole
                && other.hasActions == hasActions
                && other.isContentSame(this)
    }

    /**
     * Hashes a subset of the fields equals checks, so equal items always get the same hash.
     */
    override fun hashCode() = hashCodeOf(user, chatRole, hasActions)

    /**
     * Casts without checking, so the adapter must only pair UserItems here. Each flag is true when
     * that field differs: if only the chat role changed, this yields Payload(false, true, false)
     * and the Holder refreshes just the role label and the flows.
     */
    override fun getChangePayload(other: DecoratedItem<*>): Any {
        val o = other as UserItem
        return Payload(o.user != user, o.chatRole != chatRole, o.hasActions != hasActions)
    }

    /**
     * The user id is the stable id, so two items for the same user are treated as one row.
     */
    override fun generateId() = user.id

    override fun createViewHolder(v: View) = Holder(v)

    override fun applyDecorations(newDecorations: Decorations) = updateDecorations(newDecorations)

    /**
     * All flags default to true, so a default Payload means a full rebind.
     */
    private class Payload(
        val userChanged: Boolean = true,
        val chatRoleChanged: Boolean = true,
        val hasActionsChanged: Boolean = true
    )

    class Holder(view: View) : CoroutineViewHolder<UserItem>(view) {
        private val avatarView = view.findViewById<AvatarImageView>(UserItemIds.avatar)!!
        private val nameView = view.findViewById<TextView>(UserItemIds.name)!!
        private val lastOnlineView = view.findViewById<TextView>(UserItemIds.lastOnline)!!
        private val guestBadge = view.findViewById<TextView>(UserItemIds.guestBadge)!!
        private val roleView = view.findViewById<TextView>(UserItemIds.role)!!
        val inviteButton: MaterialButton = view.findViewById<MaterialButton>(UserItemIds.inviteButton)!!

        override fun bind(item: UserItem, payloads: List<Any>) {
            // A payload of some other type makes the bind do nothing, not even rebinding the
            // flows.
            if (payloads.isNotEmpty() && payloads.first() !is Payload) {
                return
            }
            // Without a payload everything is rebound
            val payload = payloads.firstOrNull() as? Payload ?: Payload()
            if (payload.userChanged) {
                ImageLoader.display(item.user.thumbCircleAvatarImage(), avatarView)
                nameView.text = item.user.nameWithStatus()
                nameView.setTextColorRes(if (item.user.suspended) UserItemColors.suspendedName else UserItemColors.name)
                // The CONTACT subtitle is set only when the user changes; the ONLINE subtitle is
                // set instead from each online value in bindFlows.
                if (item.subtitleMode == SubtitleMode.CONTACT) {
                    lastOnlineView.text = item.user.contact(lastOnlineView.context)
                }
                guestBadge.isVisible = item.user.companyRole == Role.GUEST
            }
            if (payload.chatRoleChanged) {
                // Null and MEMBER both hide the label and fall to the null text below.
                roleView.isVisible = item.chatRole != null && item.chatRole != ChatRole.MEMBER
                roleView.text = when (item.chatRole) {
                    ChatRole.OWNER -> roleView.context.getString(UserItemStrings.owner)
                    ChatRole.ADMIN -> roleView.context.getString(UserItemStrings.admin)
                    ChatRole.EDITOR -> roleView.context.getString(UserItemStrings.editor)
                    else -> null
                }
            }
            if (payload.hasActionsChanged) {
                inviteButton.isVisible = item.hasActions
            }
            // Runs after every accepted bind, partial ones included, so the online state is always
            // resubscribed.
            bindFlows(item)
        }

        override fun bindFlows(item: UserItem) {
            // Each emitted value updates the avatar's online dot and, in ONLINE mode, the subtitle
            // text.
            item.onlineFlow.collectSafely("online") { online ->
                avatarView.online = online
                if (item.subtitleMode == SubtitleMode.ONLINE) {
                    lastOnlineView.text = item.user.lastOnline(lastOnlineView.context, online)
                }
            }
        }
    }


    companion object {

        fun createClickListener(
            onClick: (item: UserItem) -> Unit,
            onActions: (item: UserItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The class must match exactly, so subclasses of Holder get no events.
                    return if (viewHolder.javaClass == Holder::class.java) viewHolder.itemView else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as Holder
                    // Clicks within 300 ms of the last handled one are ignored
                    var lastClickTime = 0L
                    view.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        // The comparison is strict: with the last handled click at 1000 ms, a
                        // click at 1300 ms is ignored and one at 1301 ms is handled.
                        if (lastClickTime + 300L < elapsedRealtime) {
                            lastClickTime = elapsedRealtime
                            FastAdapter.getHolderAdapterItem<UserItem>(viewHolder)?.let(onClick)
                        }
                    }
                    view.setOnLongClickListener {
                        // Returning hasActions consumes the long press only when the row has
                        // actions.
                        val item = FastAdapter.getHolderAdapterItem<UserItem>(viewHolder) ?: return@setOnLongClickListener false
                        if (item.hasActions) {
                            onActions(item)
                        }
                        return@setOnLongClickListener item.hasActions
                    }
                    // Kept apart from the row's timestamp, so the invite button's 300 ms window
                    // does not depend on row clicks.
                    var lastActionsClickTime = 0L
                    viewHolder.inviteButton.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastActionsClickTime + 300L < elapsedRealtime) {
                            lastActionsClickTime = elapsedRealtime
                            val item = FastAdapter.getHolderAdapterItem<UserItem>(viewHolder)
                            if (item != null && item.hasActions) {
                                onActions(item)
                            }
                        }
                    }
                }
            }
        }

        fun createList(
            users: List<User>,
            onlineProvider: OnlineProvider,
            title: Int,
            invite: Int? = null
        ): List<DecoratedItem<*>> {
            // A null invite is passed to the header as 0.
            val header = HeaderItem(title, invite ?: 0)
                .withTopShadow(true)
                .withTopOffset(8)
            // hasActions is true only when there is more than one user, so a single-user list
            // shows no invite button and ignores long presses.
            val items = users.map { UserItem(it, SubtitleMode.CONTACT, null, users.size > 1, onlineProvider) }
            items.forEach {
                it
                    .withSideShadows()
                    .withDividerStart(72)
            }
            // Only the last row gets the rounded bottom and the 88 offset; with no users the list
            // is just the header.
            items.lastOrNull()?.withBottomShadow(false)?.roundBottom()?.withBottomOffset(88)
            return listOf(header) + items
        }

    }


    /**
     * ONLINE fills the subtitle from the live online state, while CONTACT fills it from the user's
     * contact text.
     */
    enum class SubtitleMode {
        ONLINE,
        CONTACT
    }

}
