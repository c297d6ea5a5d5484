/*
 * Wraps a single chat id as an attachment target; only the id goes into the parcel, and the
 * selected key comes from a constant field rather than the parcel.
 */
package attachment

import android.os.Parcel
import android.os.Parcelable

class ChatIdEntity(val chatId: Long) : AttachmentEntity {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(chatId)
    }

    // Always empty and therefore not written to the parcel.
    private val selectedKey = ""

    override val initiallySelectedKey: String
        get() = selectedKey

    companion object CREATOR : Parcelable.Creator<ChatIdEntity> {
        override fun createFromParcel(parcel: Parcel): ChatIdEntity {
            // Reads back the one long written by writeToParcel.
            return ChatIdEntity(parcel.readLong())
        }

        override fun newArray(size: Int): Array<ChatIdEntity?> {
            return arrayOfNulls(size)
        }
    }
}
