/*
 * Suspends a coroutine until its FastAdapter reports any data change, which for
 * DiffUpdateOperation means its diff has been dispatched; the first notification of any kind
 * resumes it once.
 */
package app.listcontroller

import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ChangeObserver(
	private val fastAdapter: FastAdapter<*>,
	private val continuation: CancellableContinuation<Unit>,
) : RecyclerView.AdapterDataObserver() {
	private fun onChange() {
		// Unregistering before resuming stops a later notification from resuming the continuation
		// a second time, which would throw.
		fastAdapter.unregisterAdapterDataObserver(this)
		continuation.resume(Unit)
	}
	override fun onChanged() {
		onChange()
	}

	override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
		onChange()
	}

	override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
		onChange()
	}

	override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
		onChange()
	}

	override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
		onChange()
	}
}
