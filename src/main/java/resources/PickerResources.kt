package resources

import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import app.R

/** Resources of the Material date and time pickers (datetimepicker.pickDate/pickTime). */
object PickerColors {
    @ColorRes val calendarText: Int = R.color.picker_calendar_text
}

object PickerIds {
    /** The grid of weekday names in the Material calendar. */
    @IdRes val calendarGrid: Int = com.google.android.material.R.id.mtrl_calendar_days_of_week
}

object PickerStyles {
    @StyleRes val datePicker: Int = com.google.android.material.R.style.ThemeOverlay_Material3_MaterialCalendar
    @StyleRes val timePicker: Int = com.google.android.material.R.style.ThemeOverlay_Material3_MaterialTimePicker
}

object ScheduledPickerStrings {
    @StringRes val dateTitle: Int = R.string.picker_date_title
    @StringRes val timeTitle: Int = R.string.picker_time_title
    @StringRes val primaryButton: Int = R.string.ok
    @StringRes val secondaryButton: Int = R.string.cancel
}
