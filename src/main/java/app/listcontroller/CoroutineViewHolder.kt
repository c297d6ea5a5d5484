package app.listcontroller

import android.view.View
import com.mikepenz.fastadapter.FastAdapter
import app.listcontroller2.ViewTags
import bindings.ViewBinder
import coroutines.CoroutineTagContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import androidx.collection.ArrayMap
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

/**
 * Holds [Job]s that are linked to:
 * 1. The view (and its jobs)
 * 2. The adapter ([Item])
 */
abstract class CoroutineViewHolder<Item : DecoratedItem<*>>(itemView: View) : FastAdapter.ViewHolder<Item>(itemView) {

    /**
     * SupervisorJob, so one failing child job does not cancel its siblings or the holder scope.
     */
    protected val job = SupervisorJob()
    /**
     * Main.immediate runs the block at once when already on the main thread instead of posting it.
     */
    protected val scope = CoroutineScope(Dispatchers.Main.immediate + job + CoroutineTagContext())
    protected val jobs = ArrayMap<String, Job>()

    init {
        itemView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    // If the view has no tag of a matching item type, attaching does nothing.
                    onItemAttached(view.getTag(ViewTags.ITEM) as? Item ?: return)
                }

                override fun onViewDetachedFromWindow(view: View) {
                    // Only children are cancelled, so job and scope stay usable for the next bind
                    // or attach. Collections started here end on detach and must be started again
                    // from onItemAttached.
                    job.cancelChildren()
                    jobs.clear()
                }
            }
        )
    }

    /**
     * Binds the [view] to the [block].
     */
    protected fun <V : View> bindView(view: V, block: ViewBinder<V>.() -> Unit) {
        // This is a child of job, so cancelChildren on detach, unbind or recycle also ends this
        // binding.
        val viewJob = Job(job)

        // The key comes from the view id, so two views with the same id, including views without
        // an id, replace each other's binding.
        val id = "view:bind:${view.id}"
        jobs[id]?.cancel()
        jobs[id] = viewJob

        val viewScope = CoroutineScope(Dispatchers.Main.immediate + viewJob)
        ViewBinder(view, viewScope).block()
    }

    /** [bindView] with the view as receiver, as the field items call it. */
    @JvmName("bindViewOf")
    protected fun <V : View> V.bindView(block: ViewBinder<V>.() -> Unit) = bindView(this, block)

    /** [bindView] under the name the field items call it by. */
    protected fun <V : View> bind(view: V, block: ViewBinder<V>.() -> Unit) = bindView(view, block)

    /**
     * Invoked by this holder when the [Item] is attached to the view hierarchy.
     */
    protected open fun onItemAttached(item: Item) {
        // Collections end on detach, so the item's flows are started again here.
        bindFlows(item)
    }

    /** Starts the item's flow collections (the message rows' name for them); on attach by default. */
    open fun bindFlows(item: Item) {}

    /**
     * Collects the latest values in [scope] under [tag], replacing the previous job with that tag;
     * throws a [CancellationException] once the view is gone or detached.
     */
    protected fun <T> Flow<T>.collectLatestSafely(tag: String, block: suspend (T) -> Unit) {
        // Holding the view weakly keeps a long-lived flow from keeping a recycled itemView alive.
        val reference = WeakReference(itemView)
        jobs.put(tag, scope.launch {
            collectLatest {
                val view = reference.get()
                if (view == null || !view.isAttachedToWindow) {
                    // CancellationException ends the collection as a normal cancellation, so it is
                    // not reported as a failure.
                    throw CancellationException()
                }
                block(it)
            }
        })?.cancel()
    }

    /**
     * Collects the values in [scope] under [tag], replacing the previous job with that tag;
     * throws a [CancellationException] once the view is gone or detached.
     */
    protected fun <T> Flow<T>.collectSafely(tag: String, block: suspend (T) -> Unit = { }) {
        val reference = WeakReference(itemView)
        jobs.put(tag, scope.launch {
            collect {
                val view = reference.get()
                if (view == null || !view.isAttachedToWindow) {
                    throw CancellationException()
                }
                block(it)
            }
        })?.cancel()
    }

    /** [collectLatestSafely] with the flow as its first argument. */
    @JvmName("collectLatestSafelyOf")
    protected fun <T> collectLatestSafely(flow: Flow<T>, tag: String, block: suspend (T) -> Unit) =
        flow.collectLatestSafely(tag, block)

    /** [collectSafely] with the flow as its first argument. */
    @JvmName("collectSafelyOf")
    protected fun <T> collectSafely(flow: Flow<T>, tag: String, block: suspend (T) -> Unit = { }) =
        flow.collectSafely(tag, block)

    override fun bindView(item: Item, payloads: List<Any>) = bind(item, payloads)

    /** Binds the item; holders override this or bindView. */
    open fun bind(item: Item, payloads: List<Any>) = partialBind(item, payloads)

    /** Binding under the message rows' names (partialBind, bindPayloads, bindPayloadable). */
    open fun partialBind(item: Item, payloads: List<Any>) = bindPayloads(item, payloads)

    open fun bindPayloads(item: Item, payloads: List<Any>) = bindPayloadable(item, payloads)

    open fun bindPayloadable(item: Item, payloads: List<Any>) {}

    override fun unbindView(item: Item) = onUnbind(item)

    /** Unbinding under the message rows' name: the item's coroutines are cancelled. */
    open fun onUnbind(item: Item) {
        job.cancelChildren()
        jobs.clear()
    }

    override fun detachFromWindow(item: Item) {
        job.cancelChildren()
        jobs.clear()
    }

}
