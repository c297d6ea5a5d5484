package datetimepicker

import android.os.Looper
import android.view.View
import com.google.android.material.R as MaterialR
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import java.time.Duration
import java.util.TimeZone
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.joda.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.ScreenHost

/**
 * The due date picker (pickDateTime, as the tasks list and the task's due-date field call it): the
 * date confirmed in the calendar and the time confirmed on the clock are the value the caller gets,
 * for a user west of UTC too.
 */
@RunWith(RobolectricTestRunner::class)
class PickDateTimeTest {
    private var activity: ActivityController<ScreenHost>? = null
    private val scope = MainScope()
    private val zone = DateTimeZone.getDefault()
    private val javaZone = TimeZone.getDefault()

    @After
    fun tearDown() {
        scope.cancel()
        activity?.pause()?.stop()?.destroy()
        DateTimeZone.setDefault(zone)
        TimeZone.setDefault(javaZone)
    }

    /** Idles the main looper until [condition] holds, for at most about a minute. */
    private fun waitFor(condition: () -> Boolean) {
        var idles = 0
        while (!condition() && idles++ < 1200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun theConfirmedDateAndTimeAreWhatTheCallerGets() {
        DateTimeZone.setDefault(DateTimeZone.forID("America/New_York"))
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }.get()
        val fragments = host.supportFragmentManager

        // A task due on 10 March 2027: its picker opens on that day, which the user confirms.
        val picked: Deferred<DateTime?> = scope.async { pickDateTime(host, DateTime(2027, 3, 10, 18, 0)) }
        waitFor { (fragments.findFragmentByTag("date picker") as? MaterialDatePicker<*>)?.view != null }
        (fragments.findFragmentByTag("date picker") as MaterialDatePicker<*>).requireView()
            .requireViewById<View>(MaterialR.id.confirm_button).performClick()
        // Then the clock, on the time it shows.
        waitFor { (fragments.findFragmentByTag("time picker") as? MaterialTimePicker)?.view != null }
        val clock = fragments.findFragmentByTag("time picker") as MaterialTimePicker
        val shown = LocalTime(clock.hour, clock.minute)
        clock.requireView().requireViewById<View>(MaterialR.id.material_timepicker_ok_button).performClick()
        waitFor { picked.isCompleted }

        assertEquals(LocalDate(2027, 3, 10).toDateTime(shown), picked.getCompleted())
    }
}
