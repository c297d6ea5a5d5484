/*
 * Resumes a suspended coroutine once a global layout pass finds the adapter holding exactly the
 * awaited item count, and detaches itself on success or cancellation.
 */
package app.ui.reactions

import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class LayoutListener(
    private val cont: CancellableContinuation<Unit>,
    private val view: RecyclerView,
    private val awaiting: Int
) : ViewTreeObserver.OnGlobalLayoutListener {
    init {
        cont.invokeOnCancellation { removeListener() }
    }

    fun removeListener() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    override fun onGlobalLayout() {
        val adapter = view.adapter
        // A missing adapter or any other count keeps the listener attached for later passes.
        if (adapter != null && adapter.itemCount == awaiting) {
            // Detaching before resuming stops a later layout from resuming twice.
            removeListener()
            cont.resume(Unit)
        }
    }
}
