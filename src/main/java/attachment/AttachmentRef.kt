/*
 * Identifies one attachment by chat, message and attachment ids plus the key to select first, and
 * round-trips them through a Parcel in a fixed order.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable

class AttachmentRef(
    val chatId: Long,
    val messageId: Long,
    val attachmentId: Long,
    override val initiallySelectedKey: String
) : AttachmentEntity {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Three longs then a string; createFromParcel reads them back in exactly this order, so
        // reordering either side mixes up the ids.
        with(dest) {
            writeLong(chatId)
            writeLong(messageId)
            writeLong(attachmentId)
            writeString(initiallySelectedKey)
        }
    }

    companion object CREATOR : Parcelable.Creator<AttachmentRef> {
        override fun createFromParcel(parcel: Parcel): AttachmentRef {
            return AttachmentRef(
                chatId = parcel.readLong(),
                messageId = parcel.readLong(),
                attachmentId = parcel.readLong(),
                initiallySelectedKey = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AttachmentRef?> {
            return arrayOfNulls(size)
        }
    }
}
