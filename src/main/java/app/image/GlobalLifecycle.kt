package app.image

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A global [Lifecycle] that is always in the [Lifecycle.State.RESUMED] state.
 *
 * **Note:** It never pauses, not even when the application enters the background.
 */
internal object GlobalLifecycle : Lifecycle() {

    /**
     * This owner is handed to every observer, and its lifecycle is GlobalLifecycle.
     */
    private val resumedObserver: LifecycleOwner = object : LifecycleOwner {
        override val lifecycle get() = GlobalLifecycle
    }

    override val currentState: State get() = State.RESUMED

    override fun addObserver(observer: LifecycleObserver) {
        // Any other observer type throws IllegalArgumentException.
        require(observer is DefaultLifecycleObserver) {
            "$observer must implement androidx.lifecycle.DefaultLifecycleObserver."
        }
        // All three calls run at once, in this order, and the observer is not kept.
        resumedObserver.let { it ->
            observer.onCreate(it)
            observer.onStart(it)
            observer.onResume(it)
        }
    }

    // Observers are never stored, so there is nothing to remove.
    override fun removeObserver(observer: LifecycleObserver) = Unit

    override fun toString() =
        "com.example.images.GlobalLifecycle"
}
