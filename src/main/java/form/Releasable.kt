package form

/**
 * A view holder that puts its views back in their resting state when its item leaves the list.
 */
interface Releasable {
    fun release()
}
