package dispatch.results

/**
 * Both properties always throw NullPointerException when read.
 */
abstract class UnavailableResult : Dispatch {
    val count: Int get() = throw NullPointerException()
    val isEnabled: Boolean get() = throw NullPointerException()
}
