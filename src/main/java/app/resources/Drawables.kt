package app.resources

import app.R

/**
 * Icons of the form fields.
 */
object Drawables {
    val fieldIcon: Int = R.drawable.ic_form_field_dropdown
}
