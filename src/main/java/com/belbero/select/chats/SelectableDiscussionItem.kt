/*
 * Shows a chat as a selectable list row. The item supplies the row's id, view type and layout, and
 * its Holder finds the name, last-message and avatar views. When bound, the Holder sets the name
 * at once and then collects the model's name, avatar, preview and (for dialogs) online flows into
 * those views. onUnbind restores the placeholders so a recycled row shows nothing from its
 * previous chat.
 */
package com.belbero.select.chats

import android.view.View
import android.widget.TextView
import app.chat.model.SelectableChat
import app.chat.subtype.SubTypeDrawables
import app.chat.subtype.SubTypeIds
import app.chat.subtype.SubTypeLayouts
import app.chat.subtype.SubTypeResources
import app.image.ImageLoader
import app.listcontroller.Decorations
import app.messages.toSpannedString
import com.belbero.images.view.AvatarImageView
import com.belbero.select.SelectableItem

/**
 * Выбираемый элемент списка диалогов.
 */
class SelectableDiscussionItem(
    override val model: SelectableChat,
    protected val isMultiSelect: Boolean,
    override var decorations: Decorations
) : SelectableItem<SelectableChat>() {

    /**
     * Comes from the identifier's hash, so it stays the same across rebinds, but two identifiers
     * with equal hashes share one id.
     */
    override val itemId2: Long = model.identifier().hashCode().toLong()
    override val type: Int = SubTypeIds.typeId
    override val layoutRes = SubTypeLayouts.item

    override fun createViewHolder(v: View): SelectableViewHolder<SelectableItem<SelectableChat>> {
        return Holder(v, isMultiSelect) as SelectableViewHolder<SelectableItem<SelectableChat>>
    }

    class Holder(
        v: View,
        isMultiSelect: Boolean
    ) : SelectableViewHolder<SelectableDiscussionItem>(v, isMultiSelect) {

        private val nameView: TextView = v.requireViewById<TextView>(SubTypeIds.nameId)
        private val lastMessageView: TextView = v.requireViewById<TextView>(SubTypeIds.lastMessageId)
        private val avatarView: AvatarImageView = v.requireViewById<AvatarImageView>(SubTypeIds.avatarId)

        override fun bindFlows(item: SelectableDiscussionItem) {
            // Only a Dialog whose user task has an online task drives the avatar's online flag;
            // other chats leave the flag as it is.
            if (item.model is SelectableChat.Dialog) item.model.userTask?.let { task ->
                task.onlineTask?.let { onlineTask ->
                    collectSafely(onlineTask, "online") { online ->
                        avatarView.online = online
                    }
                }
            }

            collectSafely(item.model.nameFlow(), "name") { name ->
                nameView.text = name
            }
            collectSafely(item.model.avatarImageFlow(), "avatarImage") { image ->
                ImageLoader.displayDefault(image, avatarView)
            }
            collectSafely(item.model.previewFlow(), "lastMessagePreview") { preview ->
                lastMessageView.background = null
                // The no-message text shows both when the preview is null and when converting it
                // gives null.
                lastMessageView.text = preview
                    ?.let {
                        it.toSpannedString(lastMessageView.context)
                            ?: lastMessageView.context.getString(SubTypeResources.noMessageText)
                    }
                    ?: lastMessageView.context.getString(SubTypeResources.noMessageText)
            }
        }

        override fun bindPayloads(item: SelectableDiscussionItem, payloads: List<Any>) {
            super.bindCommon(item, payloads)

            // The name is set from the current value before the flows start, so the row is not
            // blank until the first emission.
            nameView.text = item.model.name()

            bindFlows(item)
        }

        override fun onUnbind(item: SelectableDiscussionItem) {
            super.onUnbind(item)

            nameView.text = null
            // Puts back the placeholder background that the preview collector clears.
            lastMessageView.setBackgroundResource(SubTypeDrawables.messageBackground)
            lastMessageView.text = null
            avatarView.setImageResource(SubTypeDrawables.avatarPlaceholder)
        }
    }
}
