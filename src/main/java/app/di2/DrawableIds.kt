package app.di2

import app.R

/**
 * Icons of the form's date and time fields.
 */
object DrawableIds {
    val calendar: Int = R.drawable.ic_form_calendar
    val clock: Int = R.drawable.ic_form_clock
}
