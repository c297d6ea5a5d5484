package resources

import app.R

/**
 * Texts of the global search screen's icon labels (Dc.SearchScreenSingletons).
 */
object SearchStrings {
    val searchIconDescription: Int = R.string.search_icon_description
    val searchAltIconDescription: Int = R.string.search_alt_icon_description
}
