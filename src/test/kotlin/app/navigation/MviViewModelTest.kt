/*
 * Checks how dispatchUiAction delivers actions through uiActionFlow. An action sent before any
 * collector is lost, a collector on the main dispatcher receives later ones, and nothing arrives
 * after destroy. Each dispatch is followed by idling the Robolectric main looper so that posted
 * deliveries run.
 */
package app.navigation

import actions2.EmptyAction
import actions2.ResetAction
import actions2.UiAction
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MviViewModelTest {

    class ScreenModel : MviViewModel<Unit, Unit, UiAction>() {
        /**
         * The model exposes dispatchUiAction only through these two methods with fixed actions,
         * and its state types are Unit.
         */
        fun close() = dispatchUiAction(EmptyAction)
        fun reset() = dispatchUiAction(ResetAction)
    }

    @Test
    fun actionsReachOnlyCurrentCollectorsAndStopWithDestroy() {
        val model = ScreenModel()
        // Nothing collects yet, so this action is lost.
        model.reset()
        shadowOf(Looper.getMainLooper()).idle()

        val received = mutableListOf<UiAction>()
        // Main.immediate runs on the Robolectric main thread, so idling the looper drives the
        // collection.
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        model.uiActionFlow.onEach { received += it }.launchIn(collector)

        model.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<UiAction>(EmptyAction), received)

        // After destroy the view model's scope is cancelled and dispatches go nowhere.
        model.destroy()
        model.reset()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<UiAction>(EmptyAction), received)
        // Cancelling stops the collector so it does not outlive the test.
        collector.cancel()
    }
}
