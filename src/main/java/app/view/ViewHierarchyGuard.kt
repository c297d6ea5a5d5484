/*
 * Throws MainThreadException whenever the calling thread is not the main looper's thread.
 */
package app.view

import android.os.Looper

fun assertMainThread() {
    if (Looper.getMainLooper().thread != Thread.currentThread()) {
        throw MainThreadException(
            "Methods that affect the view hierarchy can can only be called from the main thread."
        )
    }
}
