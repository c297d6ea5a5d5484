package app.resources

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.R

/**
 * Icons of the search screen's empty and error states.
 */
object EmptyIcons {
    @DrawableRes val empty: Int = R.drawable.ic_empty
    @DrawableRes val error: Int = R.drawable.ic_error
}

/**
 * Texts of the search screen's empty and error states; emptySearchDescription takes the query.
 */
object EmptyTexts {
    @StringRes val emptyTitle: Int = R.string.search_empty_title
    @StringRes val emptyDescription: Int = R.string.search_empty_description
    @StringRes val emptySearchTitle: Int = R.string.search_empty_search_title
    @StringRes val emptySearchDescription: Int = R.string.search_empty_search_description
    @StringRes val errorTitle: Int = R.string.search_error_title
    @StringRes val errorDescription: Int = R.string.search_error_description
    @StringRes val retry: Int = R.string.retry
}
