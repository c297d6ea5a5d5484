package app.deeplink

import android.os.Parcelable

/**
 * The interface representing a deeplink.
 */
interface Deeplink : Parcelable {

    /**
     * Executes the given [block] for each included deeplink; a single deeplink passes itself.
     */
    fun forEach(block: Deeplink.() -> Unit) {
        // By default the block runs once, with this deeplink as its receiver.
        block()
    }

}
