package app.navigation

object SlideFadeTransitionFactory {
    /**
     * Called as SlideFadeTransitionFactory.create(). Each call returns a new instance.
     */
    fun create(): SlideFadeTransition = SlideFadeTransition()
}
