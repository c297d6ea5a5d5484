package main.di

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belbero.pachca.R

/**
 * The icon of the screen shown while the server is under maintenance (WorksInProgressScreen).
 */
object ErrorIcons {
    @DrawableRes
    val error: Int = R.drawable.ic_works_in_progress
}

/**
 * The texts of the screen shown while the server is under maintenance (WorksInProgressScreen).
 */
object ErrorStrings {
    @StringRes
    val title: Int = R.string.works_in_progress_title

    @StringRes
    val subtitle: Int = R.string.works_in_progress_subtitle

    @StringRes
    val button: Int = R.string.works_in_progress_button
}
