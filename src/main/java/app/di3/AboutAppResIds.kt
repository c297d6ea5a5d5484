package app.di3

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/** Texts of the about screen: its toolbar title and its bottom sheet's title. */
object StringIds {
    @StringRes val settings: Int = R.string.settings
    @StringRes val addEmployees: Int = R.string.about_app_add_employees
}

/** The about screen's toolbar icons: back and close. */
object DrawableIds {
    @DrawableRes val arrowLeft: Int = R.drawable.ic_back
    @DrawableRes val close: Int = R.drawable.ic_clear
}
