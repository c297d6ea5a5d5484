package app.ui.compose

/**
 * Font resources of the app's type scale. Both weights use the one font file in res/font; the
 * typography sets the weight.
 */
object FontResources {
    val regular: Int = R.font.app_font

    val medium: Int = R.font.app_font
}
