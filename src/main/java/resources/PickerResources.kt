package resources

import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import app.R
import com.google.android.material.R as MaterialR

/** Theme overlays of the Material date and time pickers (datetimepicker.pickDate/pickTime). */
object PickerStyles {
    @StyleRes val datePicker: Int = MaterialR.style.ThemeOverlay_Material3_MaterialCalendar
    @StyleRes val timePicker: Int = MaterialR.style.ThemeOverlay_Material3_MaterialTimePicker
}

/** Colour of the date picker's weekday texts. */
object PickerColors {
    @ColorRes val calendarText: Int = R.color.picker_calendar_text
}

/** The grid of weekday names inside the Material date picker. */
object PickerIds {
    @IdRes val calendarGrid: Int = MaterialR.id.mtrl_calendar_days_of_week
}

/** Titles and buttons of the date and time pickers. */
object ScheduledPickerStrings {
    @StringRes val dateTitle: Int = R.string.picker_date_title
    @StringRes val timeTitle: Int = R.string.picker_time_title
    @StringRes val primaryButton: Int = R.string.picker_ok
    @StringRes val secondaryButton: Int = R.string.picker_cancel
}
