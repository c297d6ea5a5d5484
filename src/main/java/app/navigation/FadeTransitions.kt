/*
 * Factory returning a new FadeTransition on each call.
 */
package app.navigation

object FadeTransitions {
    fun create() = FadeTransition()
}
