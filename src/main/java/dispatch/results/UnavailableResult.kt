/*
 * Declares an abstract Coil Transition base whose count and isEnabled getters throw
 * NullPointerException when read.
 */
package dispatch.results

import coil3.transition.Transition

abstract class UnavailableResult : Transition {
    val count: Int get() = throw NullPointerException()
    val isEnabled: Boolean get() = throw NullPointerException()
}
