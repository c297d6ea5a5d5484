package resources

import com.google.android.material.R as MaterialR
import app.R

/** The themes the date and time pickers open with: Material 3's calendar and clock. */
object PickerStyles {
    val datePicker: Int = MaterialR.style.ThemeOverlay_Material3_MaterialCalendar
    val timePicker: Int = MaterialR.style.ThemeOverlay_Material3_MaterialTimePicker
}

/** The date picker's grid of weekday names, whose labels get [PickerColors.calendarText]. */
object PickerIds {
    val calendarGrid: Int = MaterialR.id.mtrl_calendar_days_of_week
}

object PickerColors {
    val calendarText: Int = R.color.picker_calendar_text
}

object PickerIcons {
    val toast: Int = R.drawable.ic_picker_toast
}

/** Texts of the date/time pickers and of the scheduled-message picker sheet. */
object ScheduledPickerStrings {
    val dateTitle: Int = R.string.picker_date_title
    val timeTitle: Int = R.string.picker_time_title
    val primaryButton: Int = R.string.picker_primary_button
    val secondaryButton: Int = R.string.picker_secondary_button
    val title: Int = R.string.picker_scheduled_title
    val titleNew: Int = R.string.picker_scheduled_title_new
    val titleEditing: Int = R.string.picker_scheduled_title_editing
    val confirmNew: Int = R.string.picker_scheduled_confirm_new
    val confirmEditing: Int = R.string.picker_scheduled_confirm_editing
    val dateLabel: Int = R.string.picker_scheduled_date_label
    val timeLabel: Int = R.string.picker_scheduled_time_label
    val timeZoneNote: Int = R.string.picker_scheduled_time_zone_note
    val tzMsk: Int = R.string.picker_scheduled_tz
}
