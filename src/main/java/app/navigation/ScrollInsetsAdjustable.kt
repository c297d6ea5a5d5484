package app.navigation

/** A screen whose scrolling content re-applies its insets when the screen around it asks. */
interface ScrollInsetsAdjustable {
    fun adjustScrollInsets()
}
