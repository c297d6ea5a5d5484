/*
 * Defines how emoji cells get their content: System emojis are set as text and Custom ones are
 * loaded as images by URL. NoOpEmojiLoader does nothing, ImageEmojiLoader starts every image load
 * at once, and ThrottledEmojiLoader lets at most maxAtOnce Custom loads run while queuing the
 * rest. In the throttled loader, bindEmoji either takes a slot or queues, requestListener passes a
 * finished request's slot to the next queued view, and the unbind calls remove a view's queued
 * entry and dispose its image.
 */
package app.emoji.picker

import app.image.ImageLoader
import com.belbero.emoji.ui.EmojiContentView
import com.belbero.model.emoji.Emoji
import com.belbero.model.images.preset.SimpleImage
import java.lang.ref.WeakReference
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult

interface EmojiLoader {
    fun unbindViews(views: Set<EmojiContentView>)

    fun unbindView(view: EmojiContentView)

    fun bindEmoji(emoji: Emoji, view: EmojiContentView)

    object NoOpEmojiLoader : EmojiLoader {
        override fun unbindViews(views: Set<EmojiContentView>) =
            EmojiLoaderUtils.unbindViews(this, views)

        override fun unbindView(view: EmojiContentView) {}

        override fun bindEmoji(emoji: Emoji, view: EmojiContentView) {}
    }

    object ImageEmojiLoader : EmojiLoader {
        override fun unbindViews(views: Set<EmojiContentView>) =
            EmojiLoaderUtils.unbindViews(this, views)

        override fun unbindView(view: EmojiContentView) = ImageLoader.disposeView(view.emojiImage)

        override fun bindEmoji(emoji: Emoji, view: EmojiContentView) {
            when (emoji) {
                is Emoji.System -> view.showText().text = emoji.code
                is Emoji.Custom -> ImageLoader.display(SimpleImage(url = emoji.url), view.showImage())
            }
        }
    }

    class ThrottledEmojiLoader(private val maxAtOnce: Int = 1) : EmojiLoader {
        private val pendingQueue: ArrayDeque<EmojiHolder> = ArrayDeque()
        /**
         * Counts slots held by requests that use requestListener; it rises only in bindEmoji and
         * falls only when a finished request finds the queue empty.
         */
        private var inFlight: Int = 0

        /**
         * Drops every queued entry whose view is in the set, then cancels loads for every
         * view.
         */
        override fun unbindViews(views: Set<EmojiContentView>) {
            // Matches against each entry's weak reference, so entries whose view is already
            // collected stay until loadNextPending skips them.
            pendingQueue.removeAll { pendingHolder ->
                views.any { it == pendingHolder.viewRef.get() }
            }
            views.forEach { view ->
                ImageLoader.disposeView(view.emojiImage)
            }
        }

        override fun unbindView(view: EmojiContentView) {
            val existingIndex = pendingQueue.indexOfFirst { pendingHolder ->
                pendingHolder.viewRef.get() == view
            }
            if (existingIndex != -1) {
                // Only the first queued entry for this view is removed.
                pendingQueue.removeAt(index = existingIndex)
            }
            ImageLoader.disposeView(view.emojiImage)
        }

        /**
         * onSuccess, onError and onCancel each end a request and hand its slot on. onStart does not.
         */
        private val requestListener = object : ImageRequest.Listener {
            // The finished request's slot goes to the next pending emoji, or is released when none is left
            private fun finishRequest() {
                loadNextPending()
            }

            override fun onStart(request: ImageRequest) {
                super.onStart(request)
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                finishRequest()
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                finishRequest()
            }

            override fun onCancel(request: ImageRequest) {
                // A cancelled load frees its slot too; without this, a disposed view would keep
                // inFlight raised and queued emojis would never start.
                finishRequest()
            }
        }

        override fun bindEmoji(emoji: Emoji, view: EmojiContentView) {
            when (emoji) {
                is Emoji.System -> view.showText().text = emoji.code
                is Emoji.Custom -> {
                    // With maxAtOnce 1, the first Custom bind raises inFlight to 1 and loads, and
                    // the second is queued. When the first finishes, its slot goes to the second
                    // with inFlight unchanged. When that one finishes with nothing queued,
                    // inFlight returns to 0.
                    if (inFlight >= maxAtOnce) {
                        pendingQueue += EmojiHolder(
                            emoji = emoji,
                            viewRef = WeakReference(view)
                        )
                        return
                    }
                    inFlight += 1
                    ImageLoader.display(
                        image = SimpleImage(url = emoji.url),
                        view = view.showImage(),
                        builder = { it.listener(requestListener) }
                    )
                }
            }
        }

        private fun loadNextPending() {
            while (true) {
                if (pendingQueue.isEmpty()) {
                    // The slot is released only here, once no queued entry is left.
                    inFlight--
                    return
                }
                val (emoji, viewRef) = pendingQueue.removeFirst()
                // A collected view is skipped, and the loop tries the next entry with the same
                // slot.
                val view = viewRef.get() ?: continue
                ImageLoader.display(
                    image = SimpleImage(url = emoji.url),
                    view = view.showImage(),
                    builder = {
                        it.listener(requestListener)
                    }
                )
                break
            }
        }
    }
}
