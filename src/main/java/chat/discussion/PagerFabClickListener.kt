/*
 * Throttled click handler for the tab FAB that opens the action matching the visible page.
 */
package chat.discussion

import android.os.SystemClock
import android.view.View
import androidx.viewpager.widget.ViewPager

internal class PagerFabClickListener(
    private val interval: Long,
    private val updateOnSkip: Boolean,
    private val pager: ViewPager,
    private val screen: DiscussionDetailsScreen,
) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Uses the same window rule as the other listeners: with interval 300, a click 300 ms or
        // less after the last accepted one is dropped.
        if (lastClickTime + interval < elapsedRealtime) {
            lastClickTime = elapsedRealtime
            // These indices follow the page order in TabsBinder.addPages: 0 opens the invite and 1
            // opens bot selection, and any other index does nothing.
            when (pager.currentItem) {
                0 -> screen.openInvite()
                1 -> screen.openBotSelection()
            }
        }
        if (updateOnSkip) {
            lastClickTime = elapsedRealtime
        }
    }
}
