/*
 * Wraps a message id as a deeplink whose forEach visits only itself, and parcels it as a single
 * long that its creator reads back.
 */
package app.message

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class MessageId(val messageId: Long) : Deeplink {
    override fun forEach(block: (Deeplink) -> Unit) {
        block(this)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(messageId)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MessageId> = MessageIdCreator()
    }

    class MessageIdCreator : Parcelable.Creator<MessageId> {
        /**
         * Reads the one long written by writeToParcel, so any field added there must be read here
         * in the same order.
         */
        override fun createFromParcel(parcel: Parcel) = MessageId(parcel.readLong())

        override fun newArray(size: Int): Array<MessageId?> = arrayOfNulls(size)
    }
}
