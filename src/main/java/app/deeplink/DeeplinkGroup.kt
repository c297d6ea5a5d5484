package app.deeplink

import android.os.Parcel
import android.os.Parcelable

/**
 * A group of deeplinks handled as a single deeplink.
 */
class DeeplinkGroup(val deeplinks: Array<Deeplink>) : Deeplink {

    /**
     * A companion object providing convenient utilities.
     */
    companion object {

        /**
         * [Parcelable.Creator] by [DeeplinkGroup].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DeeplinkGroup> = GroupCreator()

        /**
         * Creates a new instance of [DeeplinkGroup] consisting of [deeplinks].
         */
        @Suppress("UNCHECKED_CAST")
        fun of(vararg deeplinks: Deeplink) = DeeplinkGroup(deeplinks as Array<Deeplink>)

    }

    /**
     * @see [Deeplink.forEach]
     */
    override fun forEach(block: Deeplink.() -> Unit) {
        // The block runs once per member. A nested group is passed as it is, not expanded.
        deeplinks.forEach(block)
    }

    // region Parcelable implementation

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: android.os.Parcel, flags: Int) {
        // The count goes first so createFromParcel knows how many entries follow. The write order
        // must match the read order.
        dest.writeInt(deeplinks.size)
        deeplinks.forEach { dest.writeParcelable(it, flags) }
    }

    class GroupCreator: Parcelable.Creator<DeeplinkGroup> {
        override fun createFromParcel(source: Parcel): DeeplinkGroup {
            val size = source.readInt()
            // The class loader of DeeplinkGroup is used to resolve the member deeplink classes.
            val deeplinks = Array(size) { source.readParcelable<Deeplink>(DeeplinkGroup::class.java.classLoader) }
            @Suppress("UNCHECKED_CAST")
            return DeeplinkGroup(deeplinks as Array<Deeplink>)
        }

        override fun newArray(size: Int): Array<DeeplinkGroup?> = arrayOfNulls(size)
    }

    // endregion
}
