/*
 * Holds two Int resource ids: a title and its description.
 */
package app.ui.resources

class StringResPair(
    val titleRes: Int,
    val descriptionRes: Int
)
