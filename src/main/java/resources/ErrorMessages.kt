package resources

import androidx.annotation.StringRes
import app.R

/** Messages of the form rules that a field is checked against. */
object ErrorMessages {
    @StringRes val fieldRequired: Int = R.string.field_required
}
