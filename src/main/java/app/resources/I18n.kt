package app.resources

import app.R

/**
 * Texts of the chat toolbar: the no-access line and the thread toolbar's title.
 */
object I18n {
    val toolbar_no_access: Int = R.string.toolbar_no_access
    val toolbar_thread_title: Int = R.string.toolbar_thread_title
}
