/*
 * Checks that ViewBinder keeps a TextView's text and visibility in step with two state flows, and
 * that it stops once its coroutine scope is cancelled. Every step runs on Dispatchers.Unconfined,
 * so each flow update reaches the view before the next assertion without any looper idling.
 */
package bindings

import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBinderTest {

    @Test
    fun bindingsFollowTheFlowsUntilTheScopeEnds() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // Unconfined runs the collectors at once in the caller's thread, so each assertion right
        // after a value change can read the view without waiting.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val title = MutableStateFlow<String?>("first")
        val shown = MutableStateFlow(true)

        ViewBinder(view, scope).apply {
            bindText(title)
            bindVisibility(shown)
        }
        assertEquals("first", view.text.toString())
        assertEquals(View.VISIBLE, view.visibility)

        title.value = "second"
        shown.value = false
        assertEquals("second", view.text.toString())
        // The test expects false to become GONE, not INVISIBLE.
        assertEquals(View.GONE, view.visibility)

        // A null text empties the view.
        title.value = null
        assertEquals("", view.text.toString())

        // Cancelling the binder's scope stops every binding.
        scope.cancel()
        title.value = "third"
        // The text is still empty, not "third": after the cancel, no collector receives the flow's
        // change.
        assertEquals("", view.text.toString())
    }
}
