/*
 * Shows one image attachment of a chat message as a list item, with a status view, a forwarded
 * marker, a lock for confidential data and a state indicator over the image. When the list diffs
 * two items, getChangePayload records which binding changed, and the holder's bindPayloads reruns
 * only those bindings. The attach binding collects three flows of the attachment task: the image
 * to load, the data used for sizing and the lock, and the image combined with the transfer state,
 * which picks the indicator state. One RequestListener per holder passes image-load events to the
 * indicator, but only while no transfer state takes priority. The companion builds an event hook
 * that turns clicks, long clicks, cancel and retry into AttachmentAction callbacks.
 */
package co.quateto.messenger.item.message.attach

import android.os.SystemClock
import android.util.Size
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.attachment.AttachTask
import app.attachment.DownloadState
import app.attachments.AttachmentAction
import app.chat.interaction.R
import app.chat.tasks.FlaggedTask
import app.chat.tasks.FlagsHolder
import app.chat.tasks.addFlag
import app.chat.tasks.addFlagIf
import app.chat.tasks.hasFlag
import com.mikepenz.fastadapter.FastAdapter.Companion.getHolderAdapterItem
import app.image.ImageLoader
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import app.phone.dpToPxInt
import app.phone.hashCodeLong
import co.quateto.messenger.view.MessageStatusView
import com.google.android.material.imageview.ShapeableImageView
import com.belbero.messenger.view.message.ImageState
import com.belbero.messenger.view.message.ImageStateIndicatorView
import com.belbero.model.images.preset.AttachImage
import com.mikepenz.fastadapter.listeners.CustomEventHook
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import kotlinx.coroutines.flow.combine

class MessageImageAttachItem(
    override val task: MessageTask,
    private val attachTask: AttachTask,
    override val flags: Int,
    override var decorations: Decorations,
) : DecoratedItem<MessageImageAttachItem.Holder>(), FlaggedTask, Decorated {

    override val layoutRes: Int get() = R.layout.item_message_image_attach

    override val type: Int get() = R.id.itemType

    /**
     * The id is built from both the message uuid and the attachment task, so the id depends on the
     * attachment and not only on the message.
     */
    override fun generateId(): Long =
        hashCodeLong(task.uuid, attachTask)

    // 20: status binding, 40: attach binding
    override fun getChangePayload(other: DecoratedItem<*>): FlagsHolder =
        FlagsHolder(
            if (other !is MessageImageAttachItem) {
                // An item of another class yields an empty payload, so it marks no binding as
                // changed.
                0
            } else {
                // Each difference adds its own binding's flag: a change in flags alone gives the
                // status flag, and a change in attachTask alone gives the attach flag.
                0
                    .addFlagIf(other.flags != flags, 20)
                    .addFlagIf(other.attachTask != attachTask, 40)
            }
        )

    /**
     * Identity is checked first, then each field, and the content check comes last.
     */
    override fun equals(other: Any?): Boolean {
        return other === this || other is MessageImageAttachItem
                && other.task == task
                && other.attachTask == attachTask
                && other.flags == flags
                && isContentSame(other)
    }

    override fun createViewHolder(v: View): Holder = Holder(v)

    /**
     * Copies the item with only the flags replaced; the same decorations reference is passed on.
     */
    override fun withFlags(flags: Int): MessageImageAttachItem = MessageImageAttachItem(task, attachTask, flags, decorations)

    /**
     * Only attachTask feeds the hash, which keeps the equals contract, because equal items always
     * have equal attachTask.
     */
    override fun hashCode(): Int {
        return attachTask.hashCode()
    }

    override fun applyDecorations(decorations: Decorations): Boolean = this.updateDecorations(decorations)

    class Holder(
        view: View
    ) : CoroutineViewHolder<MessageImageAttachItem>(view) {

        // Public, like indicator, because the companion's event hook sets listeners on it.
        val imageView: ShapeableImageView = view.requireViewById(R.id.imageView)
        val indicator: ImageStateIndicatorView = view.requireViewById(R.id.indicator)
        private val statusView = view.requireViewById<MessageStatusView>(R.id.statusView)
        private val forwardMarker = itemView.requireViewById<View>(R.id.forwardMarker)
        private val fileLock = itemView.requireViewById<View>(R.id.fileLock)
        // Reused across binds; the attach binding swaps its callback depending on the transfer
        // state.
        private val listener = RequestListener()
        private val res = view.resources
        // The smallest box side, 64 dp converted to pixels, which applyImageSize compares against.
        private val minWidth = 64.dpToPxInt(res)
        private val minHeight = 64.dpToPxInt(res)

        // Maps coil request events to an ImageState: Downloading on start, and Hidden on success,
        // error or cancel.
        class RequestListener : ImageRequest.Listener {

            private var listener: (ImageState) -> Unit = { }

            // Keeps the last state so that a later rebind can show it at once instead of waiting
            // for the next event.
            var state: ImageState = ImageState.Hidden
                private set

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                updateState(ImageState.Hidden)
            }

            override fun onStart(request: ImageRequest) {
                updateState(ImageState.Downloading)
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                updateState(ImageState.Hidden)
            }

            override fun onCancel(request: ImageRequest) {
                updateState(ImageState.Hidden)
            }

            fun setListener(listener: (ImageState) -> Unit) {
                this.listener = listener
            }

            // The callback runs before the state is stored, so while it runs, state still holds
            // the previous value.
            private fun updateState(state: ImageState) {
                listener.invoke(state)
                this.state = state
            }
        }

        init {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            // The indicator's composition is disposed when its view is detached or when the holder
            // is released from the recycled pool.
            indicator.setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool
            )
        }

        // dims are taken as dp, converted to pixels and compared with the minimum box side.
        private fun applyImageSize(dims: Size?) {
            // When the size is unknown, the box is square and the image is fitted inside without
            // cropping.
            if (dims == null) {
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER

                val attachImage = imageView
                val layoutParams = (attachImage.layoutParams as ConstraintLayout.LayoutParams)

                layoutParams.dimensionRatio = "1:1"
                attachImage.layoutParams = layoutParams
                return
            }

            imageView.scaleType = ImageView.ScaleType.CENTER_CROP

            val width = dims.width.dpToPxInt(res)
            val height = dims.height.dpToPxInt(res)

            val attachImage = imageView
            val layoutParams = (attachImage.layoutParams as ConstraintLayout.LayoutParams)


            // Example at 2 px per dp: dims 30x200 give a width of 60 px, which is under the 128 px
            // minimum, and a height of 400 px, which is over it. The width is pinned to 128, and a
            // height of 0 lets the 30:200 ratio compute it. A side exactly equal to the minimum
            // matches none of the first three branches and falls into the else branch.
            when {
                height < minHeight && width < minWidth -> {
                    layoutParams.width = minWidth
                    layoutParams.height = minHeight
                    layoutParams.dimensionRatio = "1:1"
                }

                height > minHeight && width < minWidth -> {
                    layoutParams.width = minWidth
                    // In ConstraintLayout a size of 0 means match constraints, so the dimension
                    // ratio supplies this side.
                    layoutParams.height = 0
                    layoutParams.dimensionRatio = "${dims.width}:${dims.height}"
                }

                height < minHeight && width > minWidth -> {
                    layoutParams.width = 0
                    layoutParams.height = minHeight
                    layoutParams.dimensionRatio = "${dims.width}:${dims.height}"
                }

                else -> {
                    layoutParams.width = 0
                    layoutParams.height = 0
                    layoutParams.dimensionRatio = "${dims.width}:${dims.height}"
                }
            }


            // Reassigning the layout params makes the view apply the changed width, height and
            // ratio.
            attachImage.layoutParams = layoutParams
        }

        override fun bindFlows(item: MessageImageAttachItem) {
            // Every new image is handed to ImageLoader with the shared listener attached to the
            // request, so its load events reach RequestListener.
            item.attachTask.attachImageFlow
                .collectSafely("attachImage!") { attachImage ->
                    ImageLoader.display(attachImage, imageView) {
                        it.listener(listener)
                    }
                }

            // Size and the confidential lock come from the attachment data, separately from image
            // loading.
            item.attachTask.data
                .collectSafely("attachData!") { attachData ->
                    applyImageSize(attachData.dims)
                    fileLock.isVisible = attachData.confidential
                }

            // Combining the two flows re-evaluates the indicator when either the image or the
            // state changes. The order of the checks sets the priority: upload progress, then
            // waiting for upload, then an error without an attach, then load progress.
            combine(
                item.attachTask.attachImageFlow,
                item.attachTask.state
            ) { attachImage, attachState ->
                attachImage to attachState
            }.collectSafely("attach!") { (attachImage, state) ->
                if (state is DownloadState.Uploading) {
                    // Silencing the listener keeps coil events from overwriting the upload state
                    // that is shown.
                    listener.setListener { }
                    indicator.imageState = ImageState.Uploading(state.progress)
                } else if (state is DownloadState.WaitingUpload) {
                    listener.setListener { }
                    indicator.imageState = ImageState.AwaitingUpload
                } else if (state is DownloadState.Error && !state.hasAttach) {
                    listener.setListener { }
                    indicator.imageState = ImageState.UploadingError
                } else if (!state.hasFile && !ImageLoader.isCached(attachImage)) {
                    // Only in this branch do load events drive the indicator, and the last
                    // recorded load state is shown at once.
                    listener.setListener { indicator.imageState = it }
                    indicator.imageState = listener.state
                } else {
                    listener.setListener { }
                    // Once a file exists or the image is cached, no indicator is shown.
                    indicator.imageState = ImageState.Hidden
                }
            }
        }

        override fun bindPayloads(
            item: MessageImageAttachItem,
            payloads: List<Any>
        ) {
            // 60: all bindings when there is no payload
            when (val changes = if (payloads.isEmpty()) 60 else {
                // Payloads from several diffs are merged into one flag set, and payloads that are
                // not FlagsHolder are skipped.
                payloads.fold(0) { flags, holder ->
                    if (holder is FlagsHolder) flags.addFlag(holder.flags) else flags
                }
            }
            ) {
                else -> {
                    if (changes.hasFlag(20)) {
                        // Runs only when the flags changed or on a full bind.
                        statusView.updateStatus(item.flags)
                        // 8192: forwarded message
                        forwardMarker.isVisible = item.flags.hasFlag(8192)
                    }
                    if (changes.hasFlag(40)) {
                        // Restarts all three flow collections for the item's attachment task.
                        bindFlows(item)
                    }
                }
            }
        }

        override fun onUnbind(item: MessageImageAttachItem) {
            super.onUnbind(item)
            // The view is handed to ImageLoader before the drawable and lock are cleared, so a
            // recycled holder shows nothing of the previous item.
            ImageLoader.disposeView(imageView)
            imageView.setImageDrawable(null)
            fileLock.visibility = View.GONE
        }
    }

    companion object {

        fun createAttachHandler(
            onAttachAction: (AttachmentAction, MessageTask) -> Unit
        ): CustomEventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {

            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // An exact class match is used, so a subclass of Holder gets no events.
                return if (viewHolder.javaClass == Holder::class.java)
                    (viewHolder as Holder).itemView else null
            }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                viewHolder as Holder

                // ignores repeated clicks within 300 ms
                var lastClickTime = 0L
                // lastClickTime is captured per attachEvent call, so each holder keeps its own
                // debounce. Example: clicks at 1000 ms and 1200 ms; the second is dropped because
                // 1300 is not below 1200.
                viewHolder.imageView.setOnClickListener {
                    val now = SystemClock.elapsedRealtime()
                    if (lastClickTime + 300L < now) {
                        lastClickTime = now
                        val item: MessageImageAttachItem? = getHolderAdapterItem(viewHolder)
                        // Opens only while the indicator is Hidden, so a tap during a download or
                        // upload does nothing.
                        if (item != null && viewHolder.indicator.imageState is ImageState.Hidden)
                            onAttachAction(
                                AttachmentAction.Open(item.attachTask, false),
                                item.task
                            )
                    }
                }

                viewHolder.imageView.setOnLongClickListener {
                    val item: MessageImageAttachItem? = getHolderAdapterItem(viewHolder)
                    if (item != null) {
                        onAttachAction(
                            AttachmentAction.ExpandMenu(item.attachTask),
                            item.task
                        )
                        // The long click is consumed only when an adapter item was found for the
                        // holder.
                        true
                    } else false
                }

                viewHolder.indicator.setCancelListener {
                    val item: MessageImageAttachItem? = getHolderAdapterItem(viewHolder)
                    if (item != null)
                        // Cancel is sent only while the attachment is uploading or waiting to
                        // upload; any other state drops the event.
                        when (item.attachTask.state.value) {
                            is DownloadState.Uploading,
                            is DownloadState.WaitingUpload -> {
                                onAttachAction(
                                    AttachmentAction.Cancel(item.attachTask),
                                    item.task
                                )
                            }

                            else -> Unit
                        }
                }

                viewHolder.indicator.setRetryListener {
                    val item: MessageImageAttachItem? = getHolderAdapterItem(viewHolder)
                    if (item != null) {
                        val value = item.attachTask.state.value
                        // Retry is sent only for an Error state that still has a file.
                        if (value is DownloadState.Error && value.hasFile) {
                            onAttachAction(
                                AttachmentAction.Retry(item.attachTask),
                                item.task,
                            )
                        }
                    }
                }
            }
        }
    }
}
