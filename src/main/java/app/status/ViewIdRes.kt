package app.status

import androidx.annotation.DrawableRes
import app.R

/**
 * Icons of the status fields: the emoji placeholder, the clear button and the duration menu arrow.
 */
object ViewIdRes {
    @DrawableRes val emojiIcon: Int = R.drawable.ic_status_set
    @DrawableRes val clearIcon: Int = R.drawable.ic_clear
    @DrawableRes val arrowIcon: Int = R.drawable.ic_form_field_dropdown
}
