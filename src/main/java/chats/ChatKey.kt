/*
 * Wraps a chat id and an optional room id as a Deeplink that writeToParcel flattens and CREATOR
 * rebuilds, reading the fields in the order they were written.
 */
package chats

import android.os.Parcel
import android.os.Parcelable
import app.deeplink.Deeplink

class ChatKey(
    val chatId: Long,
    val roomId: Long? = null,
): Deeplink {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(chatId)
        // 0 marks a missing roomId, 1 precedes its value
        if (roomId == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(roomId)
        }
    }

    companion object CREATOR : Parcelable.Creator<ChatKey> {
        override fun createFromParcel(parcel: Parcel): ChatKey {
            // Reads chatId first, then the flag, and reads the room id only when the flag is
            // nonzero.
            return ChatKey(parcel.readLong(), if (parcel.readInt() == 0) null else parcel.readLong())
        }

        override fun newArray(size: Int): Array<ChatKey?> = arrayOfNulls(size)
    }
}
