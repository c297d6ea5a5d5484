/*
 * Keeps listeners in the order they were added, duplicates included. Release calls them newest
 * first.
 */
package app.ui.pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

internal class PoolingContainerListenerHolder {
    private val listeners = arrayListOf<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners.add(listener)
    }

    fun onRelease() {
        for (i in listeners.indices.reversed()) {
            listeners[i].onRelease()
        }
    }

    fun removeListener(listener: PoolingContainerListener) {
        // Drops only the first matching occurrence.
        listeners.remove(listener)
    }
}
