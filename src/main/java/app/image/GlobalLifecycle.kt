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
     * This owner is handed to every observer, and its b() returns GlobalLifecycle.
     */
    private val resumedObserver: LifecycleOwner = object : LifecycleOwner {
        override fun b() = GlobalLifecycle
    }

    override fun b(): State = State.RESUMED

    override fun a(observer: LifecycleObserver) {
        // Any other observer type throws IllegalArgumentException.
        require(observer is DefaultLifecycleObserver) {
            "$observer must implement androidx.lifecycle.DefaultLifecycleObserver."
        }
        // All three calls run at once, in this order, and the observer is not kept.
        resumedObserver.let { it ->
            observer.k(it)
            observer.U(it)
            observer.z(it)
        }
    }

    // Observers are never stored, so there is nothing to remove.
    override fun d(observer: LifecycleObserver) = Unit

    override fun toString() =
        "com.example.images.GlobalLifecycle"
}
