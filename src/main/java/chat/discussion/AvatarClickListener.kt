/*
 * Throttles taps on the avatar area and launches AvatarChangeAction on the screen's mainScope for
 * each tap it lets through.
 */
package chat.discussion

import android.os.SystemClock
import android.view.View
import kotlinx.coroutines.launch
import app.navigation.BindableScreen

internal class AvatarClickListener(
    private val interval: Long,
    private val updateOnSkip: Boolean,
    private val screen: DiscussionDetailsScreen,
    private val context: BindableScreen.ControllerBinder,
) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // A tap passes only when more than interval ms have passed since the last accepted tap:
        // with interval 300 and a last tap at 1000, a tap at 1300 is dropped and one at 1301
        // passes.
        if (lastClickTime + interval < elapsedRealtime) {
            lastClickTime = elapsedRealtime
            screen.mainScope.launch {
                AvatarChangeAction(screen, context)()
            }
        }
        // When true, dropped taps also restart the window, so steady tapping stays blocked; the
        // screen passes false.
        if (updateOnSkip) {
            lastClickTime = elapsedRealtime
        }
    }
}
