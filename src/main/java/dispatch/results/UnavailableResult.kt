package dispatch.results

import coil3.transition.Transition as Dispatch

/**
 * Both properties always throw NullPointerException when read.
 */
abstract class UnavailableResult : Dispatch {
    val count: Int get() = throw NullPointerException()
    val isEnabled: Boolean get() = throw NullPointerException()
}
