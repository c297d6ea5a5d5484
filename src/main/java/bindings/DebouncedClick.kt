package bindings

import android.os.SystemClock
import android.view.View

/**
 * Runs [block] on a click of the view; clicks within [intervalMillis] of the last handled one are
 * ignored.
 */
fun <V : View> ViewBinder<V>.debouncedClick(intervalMillis: Long = 300L, block: (V) -> Unit) {
    var last = 0L
    view.setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now - last >= intervalMillis) {
            last = now
            block(view)
        }
    }
}
