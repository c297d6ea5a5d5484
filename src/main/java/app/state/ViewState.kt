/*
 * Models the access states of a view as a sealed hierarchy, where each state answers whether
 * content may be read and written. Loading, Error and AccessDenied refuse both. Every
 * BaseViewState subclass shown is readable, and is writable only while its isEmpty() returns
 * false. Callers match on the concrete type to reach extra flags and otherwise just query the two
 * methods.
 */
package app.state

sealed interface ViewState {
    fun isReadable(): Boolean
    fun isWritable(): Boolean

    /**
     * Writability comes from isEmpty(), which each subclass returns from its constructor flag. For
     * example, Archived(isEmpty = false) reports writable, but Archived(isEmpty = true) does not.
     */
    sealed class BaseViewState: ViewState{

        // Computed on access: subclass state is not yet set while this constructor runs
        private val writable: Boolean get() = !isEmpty()

        private val readable = true

        override fun isReadable(): Boolean{
            return readable
        }

        override fun isWritable(): Boolean {
            return writable
        }

        abstract fun isEmpty(): Boolean
    }

    /**
     * Режим загрузки первичных данных
     */
    data object Loading : ViewState {

        private val writable = false

        private val readable = false

        override fun isReadable(): Boolean{
            return readable
        }

        override fun isWritable(): Boolean {
            return writable
        }

    }

    /**
     * Ошибка
     */
    data object Error: ViewState {

        private val writable = false

        private val readable = false

        override fun isReadable(): Boolean{
            return readable
        }

        override fun isWritable(): Boolean {
            return writable
        }

    }

    /**
     * Adds no members, so it only lets the channel and chat non-member states be matched together.
     */
    sealed class NotMember : BaseViewState()

    data object AccessDenied: ViewState{

        private val writable = false

        private val readable = false

        override fun isReadable(): Boolean{
            return readable
        }

        override fun isWritable(): Boolean {
            return writable
        }
    }

    data class MemberOrEditor(
        private val isEmpty: Boolean
    ) : BaseViewState() {
        override fun isEmpty(): Boolean {
            return isEmpty
        }
    }

    data class Archived(private val isEmpty: Boolean) : BaseViewState() {
        override fun isEmpty(): Boolean {
            return isEmpty
        }

    }

    data class ChannelNotMember(private val isEmpty: Boolean) : NotMember() {
        override fun isEmpty(): Boolean {
            return isEmpty
        }
    }

    data class ChatNotMember(private val isEmpty: Boolean) : NotMember() {
        override fun isEmpty(): Boolean {
            return isEmpty
        }
    }

    /**
     * isMuted does not affect isWritable, so ChatOnlyView(isMuted = true, isEmpty = false) is
     * still writable.
     */
    data class ChatOnlyView(private val isMuted: Boolean, private val isEmpty: Boolean) : BaseViewState() {

        override fun isEmpty(): Boolean {
            return isEmpty
        }

        fun isMuted(): Boolean {
            return isMuted
        }
    }

    /**
     * canUnpin is separate from writability, so PinsView(canUnpin = false, isEmpty = false) still
     * reports writable.
     */
    data class PinsView(private val canUnpin: Boolean, private val isEmpty: Boolean) : BaseViewState() {

        override fun isEmpty(): Boolean {
            return isEmpty
        }

        fun canUnpin(): Boolean {
            return canUnpin
        }
    }
}
