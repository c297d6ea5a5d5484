package theme

import app.R

/** Colours of the list decorations: [dividerColor] draws the lines between a list's rows. */
object Dimens {
    val dividerColor: Int = R.color.divider
}
