/*
 * Cancellation handler that unregisters a ChangeObserver, so a cancelled DiffUpdateOperation wait
 * leaves no observer attached. The cancellation cause is ignored.
 */
package app.listcontroller

import com.mikepenz.fastadapter.FastAdapter

internal class RemoveObserverHandler(
	private val fastAdapter: FastAdapter<*>,
	private val observer: ChangeObserver,
): (Throwable?) -> Unit {
	private fun removeObserver(e: Throwable?) {
		fastAdapter.unregisterAdapterDataObserver(observer)
	}

	override fun invoke(p1: Throwable?) {
		removeObserver(p1)
	}

}
