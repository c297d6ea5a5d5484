@file:JvmName("SlideFadeTransitionFactory")

package app.navigation

/**
 * JvmName exposes this to Java as SlideFadeTransitionFactory.create(). Each call returns a new
 * instance.
 */
fun create(): SlideFadeTransition = SlideFadeTransition()
