/*
 * Renders one link preview attached to a chat message as a list row and sends its clicks to
 * callbacks the caller supplies. The item holds the message task, display flags, the preview and
 * its decorations. Its ViewHolder finds the child views once, fixes the image shape and aspect
 * ratio, and fills text and images from the preview on each bind. unbindView clears both images so
 * a recycled holder starts blank. createDelegate builds an event hook that attaches click
 * listeners to a holder, and each listener reads the holder's current item at click time instead
 * of capturing one.
 */
package co.quateto.messenger.item.message.user

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.chat.interaction.R
import app.chat.tasks.FlaggedTask
import com.mikepenz.fastadapter.FastAdapter.Companion.getHolderAdapterItem
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.phone.dpToPx
import app.phone.dpToPxInt
import app.phone.hashCodeLong
import app.image.ImageLoader
import com.google.android.material.imageview.ShapeableImageView
import com.belbero.model.images.preset.SimpleImage
import com.belbero.model.message.LinkPreview
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

// region link preview item
class MessageLinkPreviewItem(
    val messageTask: MessageTask,
    override val flags: Int,
    private val linkPreview: LinkPreview,
    override var decorations: Decorations,
) : DecoratedItem<MessageLinkPreviewItem.ViewHolder>(), FlaggedTask, Decorated {

    override val task: MessageTask get() = messageTask

    private val viewType = R.id.message_link_preview_item
    override val layoutRes = R.layout.item_message_link_preview

    override val type get() = viewType
    /**
     * The id is derived from both the message uuid and the preview's original link, so two
     * previews of one message get different ids, and a flag or decoration change keeps the id.
     */
    override fun generateId() = hashCodeLong(messageTask.uuid, linkPreview.originalLink)
    override fun createViewHolder(v: View) = ViewHolder(v)

    /**
     * Equality compares only the preview and the flags, not the message task or the decorations.
     */
    override fun equals(other: Any?) =
        other === this || other is MessageLinkPreviewItem && other.linkPreview == linkPreview && other.flags == flags

    /**
     * Returns a new item instead of mutating this one, and reuses the same task, preview and
     * decorations.
     */
    override fun withFlags(newFlags: Int) = MessageLinkPreviewItem(messageTask, newFlags, linkPreview, decorations)
    override fun hashCode() = linkPreview.originalLink.hashCode()
    override fun applyDecorations(newDecorations: Decorations) = updateDecorations(this, newDecorations)

    class ViewHolder(itemView: View) : CoroutineViewHolder<MessageLinkPreviewItem>(itemView) {
        private val descriptionContainer = itemView.requireViewById<View>(R.id.description_container)
        private val domainContainer = itemView.requireViewById<View>(R.id.domain_container)
        private val faviconView = itemView.requireViewById<ImageView>(R.id.favicon)
        private val domainView = itemView.requireViewById<TextView>(R.id.domain)
        private val titleView = itemView.requireViewById<TextView>(R.id.title)
        private val descriptionView = itemView.requireViewById<TextView>(R.id.description)

        val linkPreviewImage = itemView.requireViewById<ShapeableImageView>(R.id.link_preview_image)
        val actionsView = itemView.requireViewById<View>(R.id.actions)

        init {
            // Keeps the preview image at a 1.91:1 aspect ratio once its width is known.
            linkPreviewImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int,
                ) {
                    // Layout can run before the view has a width; returning here keeps the
                    // listener attached until a non-zero width arrives.
                    if (view.measuredWidth == 0) return
                    // The listener is removed after the first real width, so the height is set
                    // once per holder; for example, a 382 px wide image gets a height of 382 /
                    // 1.91 = 200 px.
                    linkPreviewImage.removeOnLayoutChangeListener(this)

                    val layoutParams = view.layoutParams
                    layoutParams.height = (view.measuredWidth / 1.91f).toInt()
                    view.layoutParams = layoutParams
                }
            })

            // Only the top corners are rounded, by 8 dp; the bottom corners stay square.
            linkPreviewImage.shapeAppearanceModel = ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, 8f.dpToPx(linkPreviewImage.resources))
                .setTopRightCorner(CornerFamily.ROUNDED, 8f.dpToPx(linkPreviewImage.resources))
                .build()
        }

        // Hides the view, releases it from ImageLoader, then drops the drawable so a recycled row
        // shows no old picture.
        private fun hideImage(view: ImageView) {
            view.isVisible = false
            ImageLoader.disposeView(view)
            view.setImageDrawable(null)
        }

        // Only a null url hides the view; an empty string still shows it and is passed to
        // ImageLoader.
        private fun bindImage(url: String?, view: ImageView) {
            view.isVisible = url != null
            if (url == null) return
            ImageLoader.displayDefault(SimpleImage(url), view)
        }

        // Only the images are cleared here; the text views keep their old text until the next bind
        // overwrites it.
        override fun unbindView(item: MessageLinkPreviewItem) {
            hideImage(linkPreviewImage)
            hideImage(faviconView)
        }

        override fun bind(item: MessageLinkPreviewItem, payloads: List<Any>) {
            val preview = item.linkPreview
            val isEmpty = preview.title.orEmpty().isEmpty() && preview.description.orEmpty().isEmpty()
            // An empty preview gets 8 dp top and bottom padding on the description container and 0
            // bottom padding on the domain row; any title or description changes these to 10 dp
            // and 4 dp.
            val horizontalPadding = (if (isEmpty) 8 else 10).dpToPxInt(itemView.resources)
            val verticalPadding = if (isEmpty) 0 else 4.dpToPxInt(itemView.resources)

            // Only the top and bottom padding change; the start and end padding already on the
            // view are passed back unchanged.
            descriptionContainer.setPaddingRelative(
                descriptionContainer.paddingStart,
                horizontalPadding,
                descriptionContainer.paddingEnd,
                horizontalPadding,
            )
            domainContainer.setPaddingRelative(
                domainContainer.paddingStart,
                domainContainer.paddingTop,
                domainContainer.paddingEnd,
                verticalPadding,
            )

            bindImage(preview.imageUrl, linkPreviewImage)
            bindImage(preview.favicon, faviconView)

            domainView.text = preview.domain
            titleView.text = preview.title
            // Title and description are hidden when null or empty, so an empty preview shows
            // neither line.
            titleView.isVisible = !preview.title.isNullOrEmpty()
            descriptionView.text = preview.description
            descriptionView.isVisible = !preview.description.isNullOrEmpty()
        }
    }

    companion object {
        fun createDelegate(
            openLink: (String, Context) -> Unit,
            openImagePreview: (previews: List<LinkPreview>, currentPreview: LinkPreview) -> Unit,
            onLinkActions: (anchorView: View, task: MessageTask, linkPreview: LinkPreview) -> Unit,
        ) = object : CustomEventHook<DecoratedItem<*>>() {

            // Only this item's ViewHolder returns a view, which limits the hook to link preview
            // rows; attachEvent relies on this when it casts without a check.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                (viewHolder as? ViewHolder)?.itemView

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                val holder = viewHolder as ViewHolder

                // Each listener looks up the item when clicked, so a recycled holder acts on the
                // item it currently shows, and does nothing when no item is bound.
                holder.itemView.setOnClickListener { v ->
                    getHolderAdapterItem<MessageLinkPreviewItem>(holder)?.let { it.linkPreview.originalLink }?.let {
                        openLink(it, v.context)
                    }
                }
                holder.linkPreviewImage.setOnClickListener {
                    val item = getHolderAdapterItem<MessageLinkPreviewItem>(holder) ?: return@setOnClickListener
                    // The viewer receives every link preview of the message together with the one
                    // that was tapped.
                    openImagePreview(item.messageTask.message.linkPreviews, item.linkPreview)
                }
                holder.actionsView.setOnClickListener { v ->
                    val item = getHolderAdapterItem<MessageLinkPreviewItem>(holder) ?: return@setOnClickListener
                    onLinkActions(v, item.messageTask, item.linkPreview)
                }
            }
        }
    }
}
// endregion
