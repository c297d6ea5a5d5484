/*
 * Stores a per-view listener holder and a pooling-container flag in view tags. The release
 * functions walk a view tree and call each view's holder. As a side effect, views that had no
 * listeners get an empty holder. isWithinPoolingContainer checks the flag on each ancestor.
 */
package app.ui.pooling

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.customview.poolingcontainer.PoolingContainerListener
import app.R
import androidx.core.view.allViews
import androidx.core.view.ancestors
import androidx.core.view.descendants

private val listenerHolderTag = R.id.pooling_container_listener_holder_tag
private val poolingContainerTag = R.id.is_pooling_container_tag

@SuppressLint("ExecutorRegistration")
fun View.addPoolingContainerListener(listener: PoolingContainerListener) {
    poolingContainerListenerHolder.addListener(listener)
}

@SuppressLint("ExecutorRegistration")
fun View.removePoolingContainerListener(listener: PoolingContainerListener) {
    poolingContainerListenerHolder.removeListener(listener)
}

fun View.callPoolingContainerOnRelease() {
    // allViews includes this view itself.
    for (view in allViews) {
        val holder = view.poolingContainerListenerHolder
        holder.onRelease()
    }
}

/**
 * Unlike callPoolingContainerOnRelease, this function skips the group itself and walks only its
 * descendants.
 */
fun ViewGroup.callPoolingContainerOnReleaseForChildren() {
    for (view in descendants) {
        val holder = view.poolingContainerListenerHolder
        holder.onRelease()
    }
}

// Lazily creates the listener holder and stores it in the view's tags.
private val View.poolingContainerListenerHolder: PoolingContainerListenerHolder
    get() {
        var listener = getTag(listenerHolderTag) as PoolingContainerListenerHolder?
        if (listener == null) {
            listener = PoolingContainerListenerHolder()
            setTag(listenerHolderTag, listener)
        }
        return listener
    }

fun View.isWithinPoolingContainer(): Boolean {
    for (ancestor in ancestors) {
        // ancestors yields ViewParent values, so only those that are Views can carry the flag tag.
        if (ancestor is View && ancestor.isPoolingContainer) {
            return true
        }
    }
    return false
}

/**
 * A missing tag, or one that is not a Boolean, reads as false.
 */
var View.isPoolingContainer: Boolean
    get() = getTag(poolingContainerTag) as? Boolean ?: false
    set(value) {
        setTag(poolingContainerTag, value)
    }
