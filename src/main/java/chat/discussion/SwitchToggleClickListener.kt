/*
 * Throttled row click handler that flips the mute switch; toggle() then fires the switch's own
 * checked-change listener.
 */
package chat.discussion

import android.os.SystemClock
import android.view.View
import bindings.ViewBinder
import com.google.android.material.switchmaterial.SwitchMaterial

internal class SwitchToggleClickListener(
    private val interval: Long,
    private val updateOnSkip: Boolean,
    private val child: ViewBinder<SwitchMaterial>,
) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // A click passes only when more than interval ms have passed since the last accepted
        // click. If updateOnSkip were true, dropped clicks would also restart the window.
        if (lastClickTime + interval < elapsedRealtime) {
            lastClickTime = elapsedRealtime
            with(child.view) { toggle() }
        }
        if (updateOnSkip) {
            lastClickTime = elapsedRealtime
        }
    }
}
