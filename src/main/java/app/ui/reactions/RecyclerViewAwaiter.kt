/*
 * Suspends until a layout pass shows the adapter holding the awaited item count; the listener
 * detaches on resume or cancellation.
 */
package app.ui.reactions

import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun RecyclerView.awaitLayout(awaiting: Int) = awaitLayoutInternal(awaiting)

private suspend fun RecyclerView.awaitLayoutInternal(awaiting: Int) {
    return suspendCancellableCoroutine {
        viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(it, this, awaiting))
    }
}
